package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.RfcNameAdapter;
import emds.util.processengine.ProcessEngineUtil;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Outbound channel for the invocation of bapis and rfcs in sap systems.
 * The kind of invocation depends on the configured mode.
 */
public class SapOutboundInstance implements OutboundChannel {

	private static Logger logger = Logger.getLogger("emds.runtime.sap");

	/**
	 * Configuration 
	 */
	private SAPOutboundChannel configuration;
	/**
	 * Reference to the generated qname for this application instance
	 */
	private QName adapterName;
	
	private MessageType requestMessage;
	private MessageType responseMessage;
	private RootElementDef requestMessageTree;
	private RootElementDef responseMessageTree;
	

	private boolean isRunning = false;

	private JCoDataAdapter dataAdapter;
	
	private Date startTime;
	private String lastError;
	private long requests;
	private long errors;
	
	/**
	 * BAPI calls with automatic session handling; a failed BAPI causes a rollback.
	 */
	private SapRfcBapiWithAutomaticSession bapiWithAutomaticSession;	
	/**
	 * Facade for calling synchronous RFCs
	 */
	private SapRfcSynchronousRfc synchronousRFC;	
	/**
	 * Transactional capsulation for BAPIs or RFCs. 
	 */
	private SapRfcTransactionalRfc transactionalRFC;	
	/**
	 * Explicit transaction control bound to the active process.
	 */
	private SapRfcBapiWithExplicitSession bapiWithExplicitSession;
	
	

	public SapOutboundInstance() {
		super();
	}

	/**
	 * 
	 * Returns the reference that has been assigned to this application instance.
	 * 
	 * @return the reference that has been assigned to this application instance
	 */
	public QName getName()
	{
		return this.adapterName;
	}

	/**
	 * Returns the current state and detail information of this channel.
	 * 
	 * @return state of the channel together with running details
	 */
	public AdapterState getState()
	{
		AdapterState    aState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();

		// Implementation dependent state information that is provided at application level
		aState.setAdapterState(this.isRunning?1:0);
		// Details and the last error are reported only while running; a stopped channel shows
		// state 0 with an empty detail list.
		if (isRunning) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", this.startTime);
			details.addAdapterDetail("Info", "Successfull requests", this.requests);
			details.addAdapterDetail("Info", "Erroneous  requests", this.errors);

			if (this.lastError!=null)
				aState.setLastError(this.lastError);
		}
		aState.setDetailInfo(details.getData());

		return aState;
	}

	/**
	 * Initializes the channel: loads the request and response message types, chooses the data adapter
	 * and creates the invocation facades.
	 * 
	 * @param  newConfig   	channel configuration
	 * @throws EpiBaseException  if the configuration cannot be loaded
	 */
	public void init(Channel newConfig) throws EpiBaseException
	{
		// The cast requires the channel passed in to be a SAPOutboundChannel; any other Channel
		// type fails here with a ClassCastException.
		this.configuration = (SAPOutboundChannel)newConfig;

		
		PersistenceService ps = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider<MessageType> msgProvider= ps.getPersistenceProvider(MessageType.class);

		String processScenarioId = configuration.getProcessScenarioID();
		ProcessScenarioReader reader = ps.getProcessScenarioReader(processScenarioId);
		
		// Message types are optional; when an ID is absent, both the type and its tree stay at
		// their previous value, so on reconfiguration a removed ID leaves the old one in place.
		if (this.configuration.getRequestMessage()!=null) {
			this.requestMessage = msgProvider.loadElementByID(this.configuration.getRequestMessage());
			this.requestMessageTree = this.requestMessage.getContentTree(reader);
		}
		
		if (this.configuration.getResponseMessage()!=null){
			this.responseMessage = msgProvider.loadElementByID(this.configuration.getResponseMessage());
			this.responseMessageTree = this.responseMessage.getContentTree(reader);
		}
		
		// The checked adapter is used only when both request and response types are configured; if
		// either is missing, the dynamic adapter handles data without a message tree.
		if (this.requestMessage!=null && this.responseMessage!=null) {
			this.dataAdapter = new JCoCheckedDataAdapter(false, this.requestMessageTree, this.responseMessageTree);
		} else {
			this.dataAdapter = new JCoDynamicDataAdapter(false);
		}			

		
		// create OutboundChannels to interact with erp system
		bapiWithAutomaticSession = new SapRfcBapiWithAutomaticSession(this.dataAdapter,this.configuration);
		synchronousRFC = new SapRfcSynchronousRfc(this.dataAdapter, this.configuration);
		transactionalRFC = new SapRfcTransactionalRfc(this.dataAdapter, this.configuration);
		bapiWithExplicitSession = new SapRfcBapiWithExplicitSession(this.dataAdapter,this.configuration);
	}



	/**
	 * Reinitializes the channel with a new configuration.
	 * 
	 * @param  newConfig   	channel configuration
	 * @throws EpiBaseException  if the configuration cannot be loaded
	 */
	public void reConfigure(Channel newConfig) throws EpiBaseException
	{
		// Reconfiguring replaces the adapter and all facades but keeps isRunning, the counters and
		// lastError as they are.
		this.init(newConfig);
	}

	/**
	 * Reset the accumulated state of these application instance.  
	 */
	public void resetAdapterState()
	{
		// This clears to an empty string rather than null, so getState still reports a last error
		// after a reset while the channel is running.
		this.lastError="";
		this.errors = 0;
		this.requests = 0;
	}


	/** 
	 * Assign a logical application name to this adapter instance.
	 * 
	 * @param channelName  application instance reference
	 */
	public void setName(QName channelName)
	{
		this.adapterName=channelName;
	}
	
	/**
	 * Serves a method call by invoking the sap function named by the request message,
	 * using the invocation style of the configured mode.
	 * 
	 * @param  props    	        Key/value map as transferred by caller,
	 * @param  optimizeForMassdata  Flag that is forwarded to dataAdapter. True indicates that large structures
	 *                              needs not to be cached in memory.
	 * @return result from serving the method
	 * @throws EpiBaseException  Invocation terminated with an application-specific exception 
	 */
	public Map<String,Object> serveMethod(Map<String, Object> props, boolean optimizeForMassdata) throws EpiBaseException
	{
		Map<String,Object> returnProperties;
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		QualityOfService activeQOS = runtimeContext.getQualityOfService();

		// Make sure the trace is correct
		logger.entering(getClass().getSimpleName(), "serveMethod");

		// Validate the service context. 
		if (!this.isRunning){
			// The check runs before requests is incremented, so calls rejected while stopped are
			// not counted.
			throw new TechnicalException(LocalizedStringRepository.get("exception.adapter_is_currently_not_running"),true);
		}


		this.requests++;

		// The request message must be under key "MSG"; a missing message counts as a request but
		// not as an error, because it is thrown before the try block.
		if (props.get("MSG")==null)
			throw new TechnicalException("Request message for sap-invocation is missing",true);

		Message msgRequest = (Message)props.get("MSG");
		StructuredValue dataRequest = msgRequest.getContent(StructuredValue.class);
		try{
			try{
				logger.info("enter SAP invocation");
	
				// The SAP function name is taken from the local part of the request root element's
				// name, converted by RfcNameAdapter.
				String rfcFunctionName = RfcNameAdapter.makeSapName(dataRequest.getRoot().getName().getLocalPart());
	
				String destinationName = this.configuration.getSapClientDestination().getQualifiedName().toString();
				JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
	
				JCoRepository repository = destination.getRepository();
				// A function that the repository does not know is reported as a non-retryable
				// TechnicalException, which unlike the other failures here passes false.
				JCoFunction sapFunction = repository.getFunction(rfcFunctionName);
				if (sapFunction==null)
					throw new TechnicalException("Function "+ rfcFunctionName +" not found in repository "+destinationName, false);
	
				logger.log(Level.FINE,"assigning data to jco-object");
				dataAdapter.load(sapFunction,  msgRequest);
	
	
				// Mode 0 is a synchronous RFC, 3 a BAPI with automatic session, and 4 a BAPI bound
				// to the active work item; any other value, including 1 and 2, falls through to
				// transactional or queued RFC.
				if (this.configuration.getMode()== SAPOutboundChannel.MODE_SRFC) {
					//simple execution of function
					returnProperties = this.synchronousRFC.execute_synchronous_rfc(runtimeContext, props, destination, repository, sapFunction, optimizeForMassdata, activeQOS);
				} else if (this.configuration.getMode()== SAPOutboundChannel.MODE_BAPI) {
					//call bapi
					returnProperties = this.bapiWithAutomaticSession.bapi_call_with_automatic_context_management(props, destination, repository, sapFunction, optimizeForMassdata, activeQOS);
				} else if (this.configuration.getMode()== SAPOutboundChannel.MODE_BAPI_USER_TA) {
					// get TokenReference of active work item. Only if there is an active work item and a tokenReference is available
					// context management can be enabled
					TokenReference tReference = ProcessEngineUtil.obtainTokenReferenceOfActiveWorkItem();
					// Mode 4 falls back to the automatic session when no work item token is
					// present, so the BAPI is committed or rolled back immediately instead of at
					// process end.
					if (tReference!=null) {
						returnProperties = this.bapiWithExplicitSession.bapi_call_with_explicit_context_management(tReference, props, destination, repository, sapFunction, optimizeForMassdata, activeQOS);
					} else {
						logger.log(Level.WARNING, "Executing bapi in automatic session context since no encloseing process is active");
						//call bapi
						returnProperties = this.bapiWithAutomaticSession.bapi_call_with_automatic_context_management(props, destination, repository, sapFunction, optimizeForMassdata, activeQOS);
					}
				}else{
					//execute RFC using tid
					returnProperties = this.transactionalRFC.execute_trfc_or_queued_rfc(runtimeContext, props, destination, repository, sapFunction, optimizeForMassdata, activeQOS);
				}
			}catch (Exception e) {
				logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.exception_occurred_in_rfcoutboundchannel"),e);

				// Every failure inside the invocation, including the function-not-found case,
				// increments errors and replaces lastError.
				this.errors++;
				this.lastError=e.getLocalizedMessage();
	
				// EpiBaseExceptions are rethrown unchanged so their type and context survive, and
				// everything else is wrapped as a retryable TechnicalException.
				if (e instanceof EpiBaseException)
					throw (EpiBaseException)e;
				else
					throw new TechnicalException(e,true);
			}
		}finally {
			logger.info("leave SAP invocation");
			// The request content is closed in every case, on success as well as on failure.
			ResourceHelper.close(dataRequest);
		}

		return returnProperties;
	}
	
	

	/**
	 * @return boolean			returns false to indicate that the channel has local transactions
	 */
	@Override
	public boolean supportsGlobalTransaction() 
	{
		return false;
	}
	
	
	
	
	/*****************************************************************
	 * 
	 * Called by the application server to start this instance.
	 * 
	 * 
	 ****************************************************************/
	public void start() throws EpiBaseException {
		// The channel is marked running before the repository is cleared, so a failure while
		// clearing is only logged and does not keep it from starting.
		this.isRunning=true;
		this.startTime = new Date();
		
		try{
			// clear datacache of destination and use the repository from now on
			JCoDestination destination = JCoDestinationManager.getDestination(this.configuration.getSapClientDestination().getQualifiedName().toString());
			if (destination!=null){
				JCoRepository repository = destination.getRepository();
				// Clearing the repository drops cached function metadata so that later calls fetch
				// current definitions from the SAP system.
				repository.clear();
			}
		}catch (com.sap.conn.jco.JCoException jco){
			logger.log(Level.WARNING, "Failed to clear repository", jco);
		
		}
	}


	/**
	 * This finishes the explicit BAPI session tied to a token when its process ends; a failure to
	 * get the destination propagates as a JCoException.
	 */
	public void finishExplicitBapiCall(TokenReference tokenReference, ProcessSignal processSignal) throws JCoException
	{
		JCoDestination destination = JCoDestinationManager.getDestination(configuration.getSapClientDestination().getQualifiedName().toString());
		JCoRepository repository = destination.getRepository();
		this.bapiWithExplicitSession.finishSessionOnProcessEnd(tokenReference, processSignal, repository, destination);
	}



	/*****************************************************************
	 * 
	 * Called by the application server to stop this instance.
	 * 
	 ****************************************************************/
	public void stop() throws EpiBaseException {
		this.isRunning=false;

	}
	
}
