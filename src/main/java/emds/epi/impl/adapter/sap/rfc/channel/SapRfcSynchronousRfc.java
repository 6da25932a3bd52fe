/*
 * Executes an RFC function once against the destination, without beginning a JCo context, and
 * returns its data converted by the data adapter under the key "MSG". The runtime context, request
 * properties, repository and quality-of-service arguments are accepted but not used, and JCo
 * exceptions propagate to the caller unchanged.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SapRfcSynchronousRfc  {
	private static Logger logger = Logger.getLogger("emds.runtime.sap");

	protected JCoDataAdapter dataAdapter;
	protected SAPOutboundChannel configuration;

  public SapRfcSynchronousRfc(JCoDataAdapter dataAdapter, SAPOutboundChannel configuration){
  	this.dataAdapter = dataAdapter;
  	this.configuration = configuration;
  }

	public Map<String, Object> execute_synchronous_rfc(RuntimeContext runtimeContext, Map<String, Object> props,
			JCoDestination destination,	JCoRepository repository,	JCoFunction function, 
			boolean optimizeForMassdata, QualityOfService activeQOS) 
			throws EpiBaseException, JCoException {
		Map<String, Object> resultProps = new HashMap<String, Object>();
		logger.log(Level.FINE, "executing synchronous RFC");

		// Import parameters must already be set on the function; execute fills its export and
		// table parameters, which store then reads.
		function.execute(destination);
		resultProps.put("MSG", dataAdapter.store(function, optimizeForMassdata));
		return resultProps;
	}

}
