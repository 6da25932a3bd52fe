/*
 * Runs an SAP inbound RFC channel on a JCo server. init loads the optional request and response
 * message types and resolves an optional repository destination. start launches a background
 * thread that keeps trying to build and start the JCo server with an RfcFunctionHandler; meanwhile
 * it clears the repository's cached metadata. stop ends that thread, then stops and releases the
 * server. The instance is also the server's TID handler, checking and forgetting transaction IDs
 * through BusinessTransaction, and a landscape listener that restarts the server when its
 * destination or repository entry changes.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.mapping.type.RootElementDef;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.RfcNameAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class SabInboundInstance implements InboundChannel, JCoServerTIDHandler,
		LandscapeChangeListener, JCoServerExceptionListener {

    private static Logger logger = Logger.getLogger("emds.runtime.error");
	/**
	 * Appended to the localized start-failure text while attempts remain, together with
	 * WAIT_SECONDS.
	 */
	public static final String MESSAGE_RETRY = " Trying to connect to sap in ";
	/**
	 * Appended instead of MESSAGE_RETRY after the last allowed attempt has failed.
	 */
	public static final String MESSAGE_ABORT = " Give up. Please Restart manually.";
	/**
	 * Attempts per start when setMaxRetryOnStart has not been called or was given a non-positive
	 * value.
	 */
	static final int MAX_RETRY_ON_START_DEFAULT = 20;
	/**
	 * Milliseconds that stop waits for each of its server state changes.
	 */
	static final int WAIT_TIME_TO_STOP = 5000;
	/**
	 * Milliseconds that internalStart waits for the server to become ALIVE.
	 */
	static final int WAIT_TIME_TO_START = 60000;
	static final String CHANNEL_NAME = "SAP Inbound Channel";
	/**
	 * Pause between start attempts, converted to milliseconds by multiplying by 1000.
	 */
	static final int WAIT_SECONDS = 10;
	/**
	 * Static, so it is shared by every instance; each DelayedSAPStartThread copies it when
	 * created, so a change only affects later starts.
	 */
	private static int maxRetryOnStart = MAX_RETRY_ON_START_DEFAULT;

	private EventPublisher publisher; // the event publisher for responding
	private SAPInboundChannel configuration;

	private QName adapterName;
	private transient JCoServer rfcServer;
	private MessageType requestMessage;
	private RootElementDef requestMessageTree;
	private MessageType responseMessage;
	private RootElementDef responseMessageTree;
	private transient RfcFunctionHandler handler;
	/**
	 * Set true by start before the server is actually up; getState uses the starter thread to tell
	 * startup from running.
	 */
	private boolean isRunning = false;
	private Date startTime;
	private Reference<?> transactionNamespace;
	private KpiChannelManager kpiManager = null;
	private DelayedSAPStartThread starterThread = null;
	/**
	 * Written by the starter thread and read by getState; null when the last attempt succeeded or
	 * no attempt has failed yet.
	 */
	private String startError;
	/**
	 * Null unless the server destination names a repository destination.
	 */
	private Reference<EnvironmentEntry> sapRepository;

	/**
	 * the adapter instance needs an event publisher to publish its events
	 * 
	 * @param publisher
	 *            the event publisher
	 */
	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * A value of 0 or -3 resets the count to 20, while 5 is stored as given.
	 */
	public static void setMaxRetryOnStart(int maxRetryOnStart) {
		if (maxRetryOnStart <= 0) {
			SabInboundInstance.maxRetryOnStart = MAX_RETRY_ON_START_DEFAULT;
		} else {
			SabInboundInstance.maxRetryOnStart = maxRetryOnStart;
		}
	}

	public void onResponseMessage(ProcessSignal processSignal,
			VariableContainer data, Serializable contextObject) {
		// handler is created only in internalStart, so responses can be passed on only after a
		// start attempt has got that far.
		handler.onResponseMessage(processSignal, data, contextObject);
	}

	protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();
	
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		// Merges the requested level into the one already held, so repeated calls accumulate; the
		// merged level is given to the handler and to the TID runtime contexts.
		this.qosLevel.combine(qosLevel);
	}

	@Override
	public QName getName() {
		return adapterName;
	}

	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// State 1 means running and 0 stopped; the startup branch below raises it to 2.
		adapterState.setAdapterState(isRunning ? 1 : 0);

		if (isRunning) {

			// A starter thread that is still alive, or that ended without success (for example
			// after all 20 attempts failed), counts as startup. Counters are then reported as 0,
			// because the handler may not exist yet.
			if (starterThread != null
					&& (starterThread.isAlive() || !starterThread
							.isSuccessful())) {
				adapterState.setAdapterState(2);
				details.addAdapterDetail("Info", "Mode", "Startup in progress");
				details.addAdapterDetail("Info", "Starttime", startTime);
				details.addAdapterDetail("Info", "Successfull requests",
						Long.valueOf(0L));
				details.addAdapterDetail("Info", "Erroneous  requests",
						Long.valueOf(0L));
				if (startError != null) {
					adapterState.setAdapterState(2);
					adapterState.setLastError(startError);
				}

			} else {
				// Reached only when the starter thread finished successfully, so internalStart has
				// created the handler whose counters are read here.
				details.addAdapterDetail("Info", "Mode", "started");
				details.addAdapterDetail("Info", "Starttime", startTime);
				details.addAdapterDetail("Info", "Successfull requests",
						Long.valueOf(handler.getRequests()));
				details.addAdapterDetail("Info", "Erroneous  requests",
						Long.valueOf(handler.getErrors()));
				if (handler.getLastError() != null) {
					adapterState.setLastError(handler.getLastError());
				}
			}

		}

		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	@Override
	public void init(Channel configuration) throws EpiBaseException {
        kpiManager = KpiChannelFactory.getOrInit(configuration);
        // The channel must be a SAPInboundChannel, otherwise the cast throws ClassCastException.
        this.configuration = (SAPInboundChannel) configuration;
		transactionNamespace = configuration.getReference();
		PersistenceService persistence = ServiceRegistry
				.getServiceInstance(
						"PersistenceService",
						PersistenceService.class);
		PersistenceProvider<MessageType> provider = persistence
				.getPersistenceProvider(MessageType.class);
		String scenarioId = configuration.getProcessScenarioID();
		ProcessScenarioReader scenarioReader = persistence
				.getProcessScenarioReader(scenarioId);

		// Both messages are optional. Their content trees are built with the scenario's reader and
		// later decide which data adapter internalStart uses.
		if (this.configuration.getRequestMessage() != null) {
			requestMessage = provider.loadElementByID(this.configuration
					.getRequestMessage());
			requestMessageTree = requestMessage
					.getContentTree(scenarioReader);
		}
		if (this.configuration.getResponseMessage() != null) {
			responseMessage = provider.loadElementByID(this.configuration
					.getResponseMessage());
			responseMessageTree = responseMessage
					.getContentTree(scenarioReader);
		}

		LandscapeDirectory landscapeDirectory = ServiceRegistry
				.getServiceInstance(
						"LandscapeDirectory",
						LandscapeDirectory.class);
		// Registers for landscape changes of this scenario, which leads to calls of isInteresting
		// and onEnvironmentEntryChanged.
		landscapeDirectory.registerChangeListener(this.configuration
				.getReference().getProcessScenarioID(), this);
		ConnectionFactory connFactory = landscapeDirectory
				.getConnectionFactory(this.configuration
						.getSapServerDestination(), ConnectionFactory.class);
		SapServerDestination dataProvider = (SapServerDestination) connFactory
				.getEntry();
		// The empty default covers a missing property, so the length check leaves sapRepository
		// untouched in that case.
		String repository = dataProvider.getServerProperties().getProperty(
				"jco.server.repository_destination", "");
		if (repository != null && repository.length() > 0) {
			sapRepository = ReferenceFactory.createReferenceFromQName(
					QName.valueOf(repository), EnvironmentEntry.class);
		}

	}

	@Override
	public void reConfigure(Channel configuration) throws EpiBaseException {
		// Only reloads configuration; a running server keeps its handler until the next stop and
		// start.
		init(configuration);
	}

	@Override
	public void resetAdapterState() {

		// Before the first start there is no handler, so there are no counters to reset.
		if (handler != null) {
			handler.setRequests(0);
			handler.setErrors(0);
			handler.setLastError(null);
			kpiManager.onResetChannel();
		}
	}

	@Override
	public void setName(QName channelName) {
		this.adapterName = channelName;

	}

	/**
	 * Tries to start the rfc server in the background, retrying a limited
	 * number of times with a pause between attempts.
	 */
	private class DelayedSAPStartThread extends Thread {
		/**
		 * Copied once at construction; each failed attempt uses up one.
		 */
		int count = SabInboundInstance.maxRetryOnStart;
		volatile boolean running = true;
		volatile boolean successful = false;

		public boolean isSuccessful() {
			return successful;
		}

		/**
		 * The interrupt cuts the pause between attempts short. join makes sure no attempt is still
		 * creating a server when stop goes on to release it.
		 */
		public void stopDelayedStart() {
			running = false;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {

			}
		}

		@Override
		public void run() {
			setName("DelayedSAPStartThread");
			// count is decremented before the attempt, so in the catch block count == 0 marks the
			// final attempt. With 20 attempts, failures 1 to 19 give WARNING events with the retry
			// text, and failure 20 gives an ERROR event with the abort text.
			while (running && count > 0) {
				count--;
				try {

					internalStart();
					successful = true;
					return;

				} catch (JCoException e) {
					LogHelper.logError(
							"Failure during startup of sap inbound instance", e);
					String message = LocalizedStringRepository
							.get("exception.failed_to_start_sap-adapter");
					if (count == 0) {
						message += MESSAGE_ABORT;
					} else {
						message += MESSAGE_RETRY + WAIT_SECONDS
								+ " second(s).";
					}
					startError = message;
					EventHelper.logException(count == 0 ? EventType.ERROR
							: EventType.WARNING, EventSource.CHANNEL_INSTANCE,
							EventAction.UNDEFINED, message + "\n"
									+ e.getMessage(), EventHelper
									.createScenarioContext(
											CHANNEL_NAME,
											configuration.getReference()
													.getProcessScenarioID(),
											EventHelper
													.createElementContext(configuration
															.getReference()),
											null), EventHelper
									.createFromThrowable(CHANNEL_NAME, e));
					try {
						// If the pause is interrupted, the loop checks running and ends once
						// stopDelayedStart has cleared it.
						Thread.sleep(WAIT_SECONDS * 1000);
					} catch (InterruptedException e1) {
					}
				}
			}

		}
	}

	@Override
	public void start() {
		// start returns at once; the server is brought up by the starter thread, whose progress
		// getState reports.
		this.startError = null;
		this.startTime = new Date();
		isRunning = true;
		starterThread = new DelayedSAPStartThread();
		starterThread.start();
		
    	try {
			// Runs in the caller's thread alongside the first start attempt; a failure here is
			// only logged and does not affect the start.
			if (sapRepository != null) {
				JCoDestination destination = JCoDestinationManager.getDestination(sapRepository.getQualifiedName().toString());
				if (destination!=null) {
					JCoRepository repository = destination.getRepository();
					repository.clear();
				}
			}
		} catch (JCoException jco) {
			logger.log(Level.WARNING, "Failed to clear repository",jco);
		}

	}

	public void internalStart() throws JCoException {
		// A fresh factory on each attempt, holding the handler under either one function name or
		// as generic handler.
		DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();

		rfcServer = JCoServerFactory.getServer(configuration
				.getSapServerDestination().getQualifiedName().toString());
		// The last-but-one argument tells the handler whether a response message is configured.
		handler = new RfcFunctionHandler(transactionNamespace, adapterName,
				publisher, responseMessage != null, qosLevel, kpiManager);
		rfcServer.setTIDHandler(this);
		// The checked adapter needs both content trees; with one or both messages missing, the
		// dynamic adapter is used.
		if (requestMessage != null && responseMessage != null) {
			handler.setDataAdapter(new JCoCheckedDataAdapter(true,
					requestMessageTree, responseMessageTree));
		} else {
			handler.setDataAdapter(new JCoDynamicDataAdapter(true));
		}
		// With a request message only that function name is served; without one the generic
		// handler receives every incoming function.
		if (requestMessage != null) {
			factory.registerHandler(RfcNameAdapter.makeSapName(requestMessage
					.getMessageTypeRootName().getLocalPart()), handler);
		} else {
			factory.registerGenericHandler(handler);
		}
		rfcServer.setCallHandlerFactory(factory);
		rfcServer.addServerExceptionListener(this);
		rfcServer.start();
		// Restamped so the start time reflects when the server was actually started, not when
		// start was called.
		startTime = new Date();
		startError = null;
		// If ALIVE is not reached within 60 seconds this returns without error and the attempt
		// still counts as successful.
		waitForJCoToReachState(JCoServerState.ALIVE, WAIT_TIME_TO_START);
	}

	/**
	 * Polls every 100 ms until the server reaches currentState or waitTime milliseconds have
	 * passed, with no error on timeout. Interrupts do not end the wait early, and it returns at
	 * once if there is no server.
	 */
	private void waitForJCoToReachState(JCoServerState currentState,
			long waitTime) {
		if (rfcServer == null)
			return;
		long lTime = System.currentTimeMillis();
		// poll until the server reaches the given state or the wait time is over
		while (rfcServer.getState() != currentState
				&& System.currentTimeMillis() - lTime < waitTime) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// just go on
			}
			logger.fine("Waiting for leave of "
					+ currentState.toString());
		}
	}

	@Override
	public void stop() throws EpiBaseException {
		// The starter thread is stopped first, so it cannot create a new server after the checks
		// below.
		if (starterThread != null) {
			starterThread.stopDelayedStart();
			starterThread = null;
		}
		if (rfcServer != null) {
			handler.stopFunctionHandler();
			try {
				// Waits up to 5 seconds for ALIVE before stopping; a JCoRuntimeException from stop
				// is logged, and release still follows.
				waitForJCoToReachState(JCoServerState.ALIVE, WAIT_TIME_TO_STOP);
				rfcServer.stop();
			} catch (JCoRuntimeException e) {
				LogHelper.logError("Failed to stop sap rfc server", e);
			}
			// wait for server reach state STOPPED
			waitForJCoToReachState(JCoServerState.STOPPED, WAIT_TIME_TO_STOP);
			rfcServer.release();
			rfcServer = null;
		}
		isRunning = false;
	}

	public boolean checkTID(JCoServerContext serverContext,
			String transactionIdentifier) {
		// Runs in its own runtime context, committed on success and rolled back on error, and
		// always closed. Returns true only when the TID is not yet known in transactionNamespace,
		// so JCo executes the call; false lets JCo treat it as already processed.
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(
				false, qosLevel.getQos());
        logger.log(Level.FINE, "JCoCheckedDataAdapter.checkTID: {0}", transactionIdentifier);
		try {
			BusinessTransaction businessTransaction = ServiceRegistry
					.getServiceInstance(
							"BusinessTransaction",
							BusinessTransaction.class);
			boolean result = !businessTransaction.isExisting(transactionNamespace,
					transactionIdentifier);
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			LogHelper
					.logError(
							LocalizedStringRepository
									.get("exception.exception_in_checktid_occured"),
							e);
			contextHandle.rollback();
			// Any failure is reported to JCo as a runtime error with group 101.
			throw new JCoRuntimeException(101,
					"JCO_ERROR_PROGRAM", "checkTID failed", e);
		} finally {
			contextHandle.close();
		}
	}

	@Override
	public void confirmTID(JCoServerContext serverContext,
			String transactionIdentifier) {
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(
				false, qosLevel.getQos());
        logger.log(Level.FINE, "JCoCheckedDataAdapter.confirmTID: {0}", transactionIdentifier);
		try {
			BusinessTransaction businessTransaction = ServiceRegistry
					.getServiceInstance(
							"BusinessTransaction",
							BusinessTransaction.class);
			// SAP has confirmed the TID and sends it no more, so it is forgotten. Runs in its own
			// runtime context, which is always closed, including after a rollback.
			businessTransaction.undoBusinesTransaction(transactionNamespace,
					transactionIdentifier);
			contextHandle.commit();
		} catch (Exception e) {
			LogHelper.logError("Exception in confirmTID occured", e);
			contextHandle.rollback();
			throw new JCoRuntimeException(101,
					"JCO_ERROR_PROGRAM", "confirmTID failed", e);
		} finally {
			contextHandle.close();
		}
	}

	@Override
	public void commit(JCoServerContext serverContext,
			String transactionIdentifier) {
        // commit and rollback only log at FINE and change no state.
        logger.log(Level.FINE, "JCoCheckedDataAdapter.commit: {0}", transactionIdentifier);
	}

	@Override
	public void rollback(JCoServerContext serverContext,
			String transactionIdentifier) {
        logger.log(Level.FINE, "JCoCheckedDataAdapter.rollback: {0}", transactionIdentifier);
	}

	@Override
	public boolean isInteresting(Reference<EnvironmentEntry> entry) {
		// Only the repository destination and the server destination count; all other landscape
		// entries are ignored.
		if (sapRepository != null && sapRepository.equals(entry)) {
			return true;
		}
		return configuration.getSapServerDestination().equals(entry);
	}

	@Override
	public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
		// A restart happens only while running; start begins a new series of retry attempts with
		// fresh state.
		if (isRunning) {
			try {
				stop();
				start();
			} catch (EpiBaseException e) {
				LogHelper.logError("Failed to restart rfc server ", e);
			}
		}
	}

	@Override
	public void serverExceptionOccurred(JCoServer server, String serverName,
			JCoServerContextInfo contextInfo, Exception exception) {
		// Every server exception is published as an ERROR event with this channel's scenario
		// context.
		EventHelper.logException(EventType.ERROR,
				EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED,
				exception.getMessage(), EventHelper.createScenarioContext(
						CHANNEL_NAME, configuration.getReference()
								.getProcessScenarioID(), EventHelper
								.createElementContext(configuration
										.getReference()), null), EventHelper
						.createFromThrowable(CHANNEL_NAME, exception));

	}

}
