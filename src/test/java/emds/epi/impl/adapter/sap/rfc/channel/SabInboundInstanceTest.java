/*
 * Runs SabInboundInstance as an RFC server registered under program id EMDS_IN8 at the SAP system
 * started from /sap-inbound.xml, and calls it from that system. setUp builds the server
 * destination with gateway, program id and repository settings, stores it and adds it to the
 * landscape; the channel configuration refers to it. Each test sets message types or a quality of
 * service and deploys with a HostProcessBody whose run method answers each request. Results are
 * read from the "Info" map of the channel state and from the logged events. The cases are
 * synchronous calls, transactional calls once per TID, start retries, and restarts on landscape
 * changes.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestinationManager;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.sap.LandscapeDestinationDataProvider;
import emds.epi.impl.adapter.sap.LandscapeServerDataProvider;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.adapter.sap.rfc.gui.RfcImportWizard;
import emds.host.HostEventPublisher;
import emds.host.HostFixture;
import emds.host.HostMessage;
import emds.host.HostMessages;
import emds.host.HostProcessBody;
import emds.host.HostVariables;
import emds.util.EventHelper;
import emds.util.EventHelper.LoggedEvent;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sapsystem.SapSystem;

public class SabInboundInstanceTest {

	private static final String PROG = "EMDS_IN8";
	private static final String NS = "urn:test:in8";

	private HostFixture f;
	private SapSystem sap;
	private SapClientDestination repository;
	private SapServerDestination server;
	private SAPInboundChannel config;
	private SabInboundInstance channel;

	@Before
	public void setUp() throws Exception {
		// Logged events are static, so they are cleared before each test that asserts on them.
		EventHelper.clearLoggedEvents();
		f = new HostFixture();
		sap = f.startSap("/sap-inbound.xml");
		f.landscape.registerSupportProvider(new LandscapeDestinationDataProvider());
		f.landscape.registerSupportProvider(new LandscapeServerDataProvider());
		repository = f.clientDestination("repository", "sapib8", "08", "secret");
		server = f.scenario.create(SapServerDestination.class);
		server.setName("server");
		server.getServerProperties().setProperty("jco.server.gwhost", "sapib8");
		server.getServerProperties().setProperty("jco.server.gwserv", "sapgw08");
		server.getServerProperties().setProperty("jco.server.progid", PROG);
		server.getServerProperties().setProperty("jco.server.repository_destination",
				repository.getQualifiedName().toString());
		f.scenario.store(server);
		f.landscape.addEntry(server);
		config = f.scenario.create(SAPInboundChannel.class);
		config.setSapServerDestination(new Reference<SapServerDestination>(server.getQualifiedName()));
	}

	@After
	public void tearDown() throws Exception {
		// The retry count is static; resetting it keeps the retry test's value from reaching other
		// tests.
		SabInboundInstance.setMaxRetryOnStart(0);
		f.adapterFramework.undeploy(config.getReference());
		f.landscape.release();
		f.close();
	}

	private void deploy(QualityOfService qos, HostProcessBody body) throws Exception {
		// The configuration is stored before deployment, so message types set by a test are part
		// of what is deployed.
		f.scenario.store(config);
		channel = new SabInboundInstance();
		// The publisher hands each request from the channel to the given body through the process
		// engine.
		channel.assignEventPublisher(new HostEventPublisher(channel, body, f.processEngine));
		channel.setRequiredQOS(new ChannelQOSLevel(qos, false));
		f.adapterFramework.deploy(config, channel);
	}

	private Map<String, Object> info() {
		return channel.getState().getDetailInfo().get("Info");
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, until Mode is "started" and Starttime is a
	 * different object than previousStart; with null any non-null start time passes, and the final
	 * assert reports a timeout.
	 */
	private void awaitStarted(Object previousStart) throws InterruptedException {
		for (int i = 0; i < 100 && !("started".equals(info().get("Mode")) && info().get("Starttime") != previousStart); i++) {
			Thread.sleep(50);
		}
		assertEquals("started", info().get("Mode"));
	}

	/**
	 * Builds the STFC_CONNECTION request (true) or response (false) schema in namespace NS and
	 * stores it as a message type.
	 */
	private Reference<MessageType> messageType(boolean request) throws Exception {
		MessageType type = f.scenario.create(MessageType.class);
		type.initFromXMLSchemaDocument(new RfcImportWizard().createXMLSchemaForRFC(NS, JCoDestinationManager
				.getDestination(repository.getQualifiedName().toString()).getRepository()
				.getFunctionTemplate("STFC_CONNECTION"), request));
		f.scenario.store(type);
		return type.getReference();
	}

	@Test
	public void synchronousCallIsAnsweredByTheProcess() throws Exception {
		config.setRequestMessage(messageType(true));
		config.setResponseMessage(messageType(false));
		deploy(QualityOfService.BEST_EFFORT, new HostProcessBody() {
			public SignalContainer run(VariableContainer request) throws Exception {
				Object text = ((HostMessage) request.getVariable("MSG")).getRoot()
						.getChildValue(new QName(NS, "REQUTEXT"), SimpleTypes.STRING, null);
				HostVariables answer = new HostVariables();
				// An ERROR signal with a default error reaches the SAP caller as an AbapException
				// that carries the error text.
				if ("fail".equals(text)) {
					answer.setDefaultError(new ErrorObject("order refused"));
					return new SignalContainer(ProcessSignal.ERROR, answer);
				}
				answer.setVariable("MSG", HostMessages.parse("<STFC_CONNECTION xmlns='" + NS + "'><ECHOTEXT>" + text
						+ "</ECHOTEXT><RESPTEXT>process</RESPTEXT></STFC_CONNECTION>"));
				return new SignalContainer(ProcessSignal.SUCCESS, answer);
			}
		});
		awaitStarted(null);

		Map<String, Object> result = sap.call(PROG, "STFC_CONNECTION", Collections.singletonMap("REQUTEXT", "hello"));
		assertEquals("hello", result.get("ECHOTEXT"));
		assertEquals("process", result.get("RESPTEXT"));
		try {
			sap.call(PROG, "STFC_CONNECTION", Collections.singletonMap("REQUTEXT", "fail"));
			fail();
		} catch (AbapException e) {
			assertEquals("order refused", e.getMessage());
		}
		// RFC_PING has no configured message type in this channel, so the call fails with function
		// not found and an ERROR event is logged.
		assertEquals("JCO_ERROR_FUNCTION_NOT_FOUND", HostFixture.jcoError(() -> sap.call(PROG, "RFC_PING", null)));
		assertEquals(EventType.ERROR, EventHelper.getLoggedEvents().get(0).getType());
		// After the three calls the counters read 2 successful and 1 erroneous, and the last error
		// is the process error text.
		assertEquals(2L, info().get("Successfull requests"));
		assertEquals(1L, info().get("Erroneous  requests"));
		assertEquals("order refused", channel.getState().getLastError());

		// resetAdapterState sets the error counter back to 0 and clears the last error.
		channel.resetAdapterState();
		assertEquals(0L, info().get("Erroneous  requests"));
		assertNull(channel.getState().getLastError());
	}

	@Test
	public void transactionalCallIsProcessedOncePerTid() throws Exception {
		final BlockingQueue<String> processed = new LinkedBlockingQueue<String>();
		// No message types are set here, so the process receives the message in the default
		// namespace urn:emds:rfc.
		deploy(QualityOfService.EXACTLY_ONCE, new HostProcessBody() {
			public SignalContainer run(VariableContainer request) {
				processed.add(HostMessages.print((HostMessage) request.getVariable("MSG")));
				return new SignalContainer(ProcessSignal.SUCCESS, new HostVariables());
			}
		});
		awaitStarted(null);

		String tid = sap.createTid();
		sap.callTransactional(PROG, "STFC_CONNECTION", Collections.singletonMap("REQUTEXT", "t1"), tid);
		String message = processed.poll(5, TimeUnit.SECONDS);
		assertTrue(message, message.contains("<STFC_CONNECTION xmlns=\"urn:emds:rfc\">"));
		assertTrue(message, message.contains("<REQUTEXT>t1</REQUTEXT>"));

		// With transactional calls even RFC_PING reaches the process.
		sap.callTransactional(PROG, "RFC_PING", null, sap.createTid());
		assertTrue(processed.poll(5, TimeUnit.SECONDS).contains("RFC_PING"));

		// This TID is first checked through the business transaction service and then committed,
		// so a later call with it must not reach the process and the success counter stays at 2.
		String known = sap.createTid();
		f.businessTransaction.checkBusinessTransaction(config.getReference(), known);
		channel.commit(null, known);
		sap.callTransactional(PROG, "STFC_CONNECTION", Collections.singletonMap("REQUTEXT", "again"), known);
		assertEquals(2L, info().get("Successfull requests"));
		assertNull(processed.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void failedStartIsRetriedAndLandscapeChangesRestart() throws Exception {
		// Two retries are allowed, and removing the program id makes every start fail.
		SabInboundInstance.setMaxRetryOnStart(2);
		server.getServerProperties().remove("jco.server.progid");
		deploy(QualityOfService.BEST_EFFORT, new HostProcessBody() {
			public SignalContainer run(VariableContainer request) {
				HostVariables answer = new HostVariables();
				answer.setVariable("MSG", HostMessages.parse("<STFC_CONNECTION xmlns='urn:emds:rfc'><RESPTEXT>up</RESPTEXT></STFC_CONNECTION>"));
				return new SignalContainer(ProcessSignal.SUCCESS, answer);
			}
		});
		// Right after deploy the adapter state is 2 and the mode is "Startup in progress", while
		// the retries continue in the background.
		assertEquals(2, channel.getState().getAdapterState());
		assertEquals("Startup in progress", info().get("Mode"));
		List<LoggedEvent> events = EventHelper.getLoggedEvents();
		// Waits up to 300 times 50 ms for two events: a warning with the retry message naming the
		// missing property, then an error with the abort message.
		for (int i = 0; i < 300 && events.size() < 2; i++) {
			Thread.sleep(50);
			events = EventHelper.getLoggedEvents();
		}
		assertEquals(EventType.WARNING, events.get(0).getType());
		assertTrue(events.get(0).getMessage(), events.get(0).getMessage().contains(SabInboundInstance.MESSAGE_RETRY));
		assertTrue(events.get(0).getMessage().contains("jco.server.progid"));
		assertEquals(EventType.ERROR, events.get(1).getType());
		assertTrue(events.get(1).getMessage().contains(SabInboundInstance.MESSAGE_ABORT));
		assertTrue(channel.getState().getLastError().endsWith(SabInboundInstance.MESSAGE_ABORT));

		// Changing the server entry in the landscape restarts the channel, and a successful start
		// clears the last error.
		server.getServerProperties().setProperty("jco.server.progid", PROG);
		f.landscape.changeEntry(server);
		awaitStarted(null);
		assertNull(channel.getState().getLastError());

		Object firstStart = info().get("Starttime");
		// The pause lets the restart get a different start time than the first start.
		Thread.sleep(20);
		// A change to the repository destination restarts the channel too, which awaitStarted
		// detects by the new Starttime object.
		f.landscape.changeEntry(repository);
		awaitStarted(firstStart);
		assertNotEquals(firstStart, info().get("Starttime"));
		assertEquals("up", sap.call(PROG, "STFC_CONNECTION", null).get("RESPTEXT"));

		// After undeploy the program id is no longer registered, so the call fails with a
		// communication error.
		f.adapterFramework.undeploy(config.getReference());
		assertEquals("JCO_ERROR_COMMUNICATION", HostFixture.jcoError(() -> sap.call(PROG, "STFC_CONNECTION", null)));
	}
}
