/*
 * Sends a function as transactional RFC or queued RFC under one transaction ID, and keeps that ID
 * in the runtime's persistence context. When the step is repeated for the same context, the stored
 * ID is reused instead of a new one being created, so SAP can recognise the call as a repeat.
 * After execution the ID is confirmed at the destination. The returned map is always empty,
 * because these call types return no data.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.IPersistenceContext;
import emds.epi.impl.context.RuntimeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SapRfcTransactionalRfc {
	private static Logger logger = Logger.getLogger("emds.runtime.sap");
	protected JCoDataAdapter dataAdapter;
	protected SAPOutboundChannel configuration;

  public SapRfcTransactionalRfc(JCoDataAdapter dataAdapter, SAPOutboundChannel configuration){
  	this.dataAdapter = dataAdapter;
  	this.configuration = configuration;
  }


	/**
	 * The props, repository, optimizeForMassdata and activeQOS arguments are not read; execution
	 * needs the "_PERSISTENCE_CONTEXT_" object to be present in the runtime context.
	 */
	public Map<String, Object> execute_trfc_or_queued_rfc(RuntimeContext runtimeContext, Map<String, Object> props,
			JCoDestination destination,	JCoRepository repository,	JCoFunction function,
			boolean optimizeForMassdata, QualityOfService activeQOS) 
			throws EpiBaseException, JCoException {
		logger.log(Level.FINE, "executing transactional RFC");
		Map<String, Object> resultProps = new HashMap<String, Object>();
		// get the persistence context
		IPersistenceContext persistenceContext = runtimeContext.getContextObject("_PERSISTENCE_CONTEXT_", IPersistenceContext.class);

		String transactionID;
		// A stored object means an earlier attempt already created a TID for this context, and it
		// is cast back to String for reuse.
		if (persistenceContext.hasContextObject()){
			transactionID = (String)persistenceContext.loadContextObject();
		} else {
			// now get a new TID
			transactionID = destination.createTID();

			// store tid to persistenceContext
			persistenceContext.persistContextObject(transactionID);
		}

		// Only MODE_TRFC sends a plain tRFC; every other mode value goes through the queue
		// overload with the configured queue name.
		logger.log(Level.FINE, "executing transactional RFC: {0}", transactionID);
		// mode 1 executes as tRFC, any other mode as queued RFC
		if (configuration.getMode() == SAPOutboundChannel.MODE_TRFC){
			function.execute(destination, transactionID);
		}
		else {
			function.execute(destination, transactionID, configuration.getQueueName());
		}

		// confirm the tid
		destination.confirmTID(transactionID);
		// No "MSG" entry is added, so callers get an empty map on success.
		return resultProps;
	}

}
