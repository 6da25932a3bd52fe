/*
 * Drives a deployed SapOutboundInstance against a SapSystem started from /sap-outbound.xml,
 * through the JCo destination SAPOUT that setUp creates, and checks both the answers and what that
 * system records (TIDs, queues, orders). Each test builds a channel configuration with deploy,
 * which stores an SAPOutboundChannel in the scenario and hands it, with an instance, to the
 * adapter framework. Requests go in either through serve, which wraps serveMethod in its own
 * RuntimeContext and commits it, or through step, which runs serveMethod as a named step of a
 * process from the host's process engine. This lets the tests see how retried steps and process
 * ends affect what reaches SAP.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.impl.adapter.sap.JcoSessionReferenceProvider;
import emds.epi.impl.adapter.sap.LandscapeDestinationDataProvider;
import emds.epi.impl.adapter.sap.RfcSchemaEmitter;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.host.HostDecoratedChannel;
import emds.host.HostFixture;
import emds.host.HostMessages;
import emds.host.HostVariables;

import com.sap.conn.jco.JCoDestinationManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sapsystem.SapSystem;

public class SapOutboundInstanceTest {

	private HostFixture host;
	/**
	 * The system the channels talk to; tests use it to drop an answer and to read executed TIDs,
	 * queues and stored orders.
	 */
	private SapSystem sap;
	/**
	 * Destination SAPOUT, stored in the scenario and the landscape by clientDestination; every
	 * channel deployed here references it by qualified name.
	 */
	private SapClientDestination destination;

	/**
	 * Each test gets a fresh fixture and SAP system, and the destination is added to the landscape
	 * before the LandscapeDestinationDataProvider is initialized.
	 */
	@Before
	public void setUp() throws Exception {
		host = new HostFixture();
		sap = host.startSap("/sap-outbound.xml");
		destination = host.clientDestination("SAPOUT", "sapout", "71", "secret");
		host.provider(new LandscapeDestinationDataProvider());
	}

	/**
	 * close releases the provider and the landscape, stops the SAP system, clears the
	 * ServiceRegistry and disposes windows, so no state carries into the next test.
	 */
	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void synchronousRfcMapsDynamicAndCheckedMessages() throws Exception {
		// With function null no request or response type is set, so the function is named only by
		// the message's root element; the answer must echo the text and name the system and host.
		SapOutboundInstance dynamic = deploy(SAPOutboundChannel.MODE_SRFC, false, null);
		String answer = text(call(dynamic, rfc("STFC_CONNECTION", "<REQUTEXT>hello</REQUTEXT>")));
		assertTrue(answer, answer.contains("<ECHOTEXT>hello</ECHOTEXT>"));
		assertTrue(answer, answer.contains("SAP system OUT on sapout"));

		// Request and response types are generated here from the STFC_STRUCTURE metadata, so the
		// request must use the schema namespace urn:test rather than urn:emds:rfc.
		SapOutboundInstance checked = deploy(SAPOutboundChannel.MODE_SRFC, false, "STFC_STRUCTURE");
		answer = text(call(checked, "<STFC_STRUCTURE xmlns='urn:test'><IMPORTSTRUCT><RFCINT4>7</RFCINT4>"
				+ "<RFCDEC>12.50</RFCDEC><RFCDATE>2024-03-05</RFCDATE><RFCTIME>13:45:10</RFCTIME>"
				+ "<RFCHEX3>AQID</RFCHEX3><RFCDATA1>one</RFCDATA1></IMPORTSTRUCT>"
				+ "<tables><RFCTABLE><RFCDATA1>row</RFCDATA1></RFCTABLE></tables></STFC_STRUCTURE>"));
		// The expected field order differs from the request's, so the answer is laid out by its
		// own type and not copied from the input; the table sent with one row must be reported
		// back with 2 rows.
		assertTrue(answer, answer.contains("<STFC_STRUCTURE xmlns=\"urn:test\">\n  <ECHOSTRUCT>"));
		assertTrue(answer, answer.contains("<RFCINT4>7</RFCINT4>\n    <RFCHEX3>AQID</RFCHEX3>\n    <RFCDEC>12.50</RFCDEC>"
				+ "\n    <RFCTIME>13:45:10</RFCTIME>\n    <RFCDATE>2024-03-05</RFCDATE>\n    <RFCDATA1>one</RFCDATA1>"));
		assertTrue(answer, answer.contains("RFCTABLE has 2 rows"));
		assertTrue(answer, answer.contains("<RFCDATA1>row</RFCDATA1>"));
	}

	@Test
	public void synchronousRfcErrors() throws Exception {
		SapOutboundInstance channel = deploy(SAPOutboundChannel.MODE_SRFC, false, null);
		try {
			// Z_NONE does not exist, so the lookup fails with a message naming the repository by
			// the destination's qualified name.
			call(channel, rfc("Z_NONE", ""));
			fail();
		} catch (EpiBaseException e) {
			assertEquals("Function Z_NONE not found in repository " + destination.getQualifiedName(), e.getMessage());
		}
		try {
			// A property map without MSG must be rejected with a message containing "missing".
			serve(channel, new HashMap<String, Object>());
			fail();
		} catch (EpiBaseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing"));
		}
	}

	@Test
	public void transactionalRfcKeepsTidOfWorkItemAndQueueOrder() throws Exception {
		SapOutboundInstance trfc = deploy(SAPOutboundChannel.MODE_TRFC, false, null);
		ProcessInstance process = host.processEngine.startProcess();
		// The next SAP answer is lost, so the first send fails; repeating the step with the same
		// name in the same process must not execute twice, as only one TID and one order may exist
		// afterwards.
		sap.loseNextAnswer();
		try {
			step(process, "send", trfc, order("C1"));
			fail();
		} catch (EpiBaseException expected) {
		}
		// The retried step must succeed and return an empty answer map.
		assertTrue(step(process, "send", trfc, order("C1")).isEmpty());
		assertEquals(1, sap.getExecutedTids().size());
		assertEquals(1, sap.getOrderNumbers().size());

		// Every channel from deploy uses queue Q1, so the two qRFC steps must appear in Q1 as the
		// second and third executed TIDs, in call order.
		SapOutboundInstance qrfc = deploy(SAPOutboundChannel.MODE_QRFC, false, null);
		step(process, "q1", qrfc, order("C2"));
		step(process, "q2", qrfc, order("C3"));
		List<String> tids = sap.getExecutedTids();
		assertEquals(tids.subList(1, 3), sap.getQueue("Q1"));
		assertEquals(Arrays.asList("C1", "C2", "C3"), customers());
	}

	@Test
	public void bapiWithAutomaticCommit() throws Exception {
		SapOutboundInstance bapi = deploy(SAPOutboundChannel.MODE_BAPI, false, null);
		ProcessInstance process = host.processEngine.startProcess();
		// COMMITWAIT=true travels as an extra property next to MSG; the new order must then be
		// readable through a separate synchronous call, so it is already committed.
		String answer = text(step(process, "create", bapi, order("C1"), "COMMITWAIT", Boolean.TRUE).get("MSG"));
		assertTrue(answer, answer.contains("<ORDER_NUMBER>0000000001</ORDER_NUMBER>"));
		String read = text(call(deploy(SAPOutboundChannel.MODE_SRFC, false, null),
				rfc("Z_BAPI_ORDER_GET", "<ORDER_NUMBER>0000000001</ORDER_NUMBER>")));
		assertTrue(read, read.contains("<CUSTOMER>C1</CUSTOMER>"));

		try {
			// An empty customer makes the BAPI report an error, which by default is thrown as a
			// TechnicalContextException carrying the SAP text in its context message.
			step(process, "fail", bapi, order(""));
			fail();
		} catch (TechnicalContextException e) {
			assertTrue(text(e.getContextMessage()).contains("Required field ORDER_HEADER-CUSTOMER is empty"));
		}
		// With returnBapiErrorAsResponse set, the same failure comes back as an answer with TYPE E
		// instead of an exception; neither failed call creates an order.
		SapOutboundInstance answering = deploy(SAPOutboundChannel.MODE_BAPI, true, null);
		answer = text(step(process, "answer", answering, order("")).get("MSG"));
		assertTrue(answer, answer.contains("<TYPE>E</TYPE>"));
		assertEquals(Arrays.asList("C1"), customers());
	}

	@Test
	public void bapiInProcessBoundSession() throws Exception {
		// The instance is deployed wrapped in a HostDecoratedChannel, but the steps call the inner
		// instance directly.
		SapOutboundInstance inner = new SapOutboundInstance();
		deploy(SAPOutboundChannel.MODE_BAPI_USER_TA, false, null, new HostDecoratedChannel(inner));
		ProcessInstance done = host.processEngine.startProcess();
		step(done, "a", inner, order("C1"));
		step(done, "b", inner, order("C2"));
		ProcessInstance failed = host.processEngine.startProcess();
		step(failed, "a", inner, order("X1"));
		// In BAPI_USER_TA mode nothing reaches SAP while the processes are still running.
		assertTrue(sap.getOrderNumbers().isEmpty());

		// Ending with ERROR drops X1, while ending with SUCCESS keeps C1 and C2.
		host.processEngine.endProcess(failed, ProcessSignal.ERROR, new HostVariables());
		host.processEngine.endProcess(done, ProcessSignal.SUCCESS, new HostVariables());
		assertEquals(Arrays.asList("C1", "C2"), customers());

		ProcessInstance committing = host.processEngine.startProcess();
		step(committing, "a", inner, order("C3"));
		// An explicit BAPI_TRANSACTION_COMMIT step commits C3 before its process ends.
		step(committing, "commit", inner, rfc("BAPI_TRANSACTION_COMMIT", ""));
		assertEquals(Arrays.asList("C1", "C2", "C3"), customers());

		// A call outside any process step takes effect at once, and ending the committing process
		// with ERROR afterwards takes back neither C3 nor C4.
		call(inner, order("C4"));
		assertEquals(Arrays.asList("C1", "C2", "C3", "C4"), customers());
		host.processEngine.endProcess(committing, ProcessSignal.ERROR, new HostVariables());
		assertEquals(4, sap.getOrderNumbers().size());

		ProcessInstance lost = host.processEngine.startProcess();
		step(lost, "a", inner, order("C5"));
		// Losing the answer during the end-of-process commit must surface as an exception from
		// endProcess.
		sap.loseNextAnswer();
		try {
			host.processEngine.endProcess(lost, ProcessSignal.SUCCESS, new HostVariables());
			fail();
		} catch (EpiBaseException expected) {
		}
		// Outside any step, the current session reference is expected to have an ID beginning with
		// "Thread-".
		assertTrue(new JcoSessionReferenceProvider().getCurrentSessionReference("").getID().startsWith("Thread-"));
	}

	@Test
	public void channelStateCountsRequestsAndErrors() throws Exception {
		SapOutboundInstance channel = deploy(SAPOutboundChannel.MODE_SRFC, false, null);
		call(channel, rfc("STFC_CONNECTION", ""));
		try {
			call(channel, rfc("Z_NONE", ""));
		} catch (EpiBaseException expected) {
		}
		// After one good and one failed call the adapter still runs (state 1) with the failure's
		// text as its last error, and the counters must read 2 and 1.
		AdapterState state = channel.getState();
		assertEquals(1, state.getAdapterState());
		assertTrue(state.getLastError().startsWith("Function Z_NONE"));
		Map<String, Object> info = state.getDetailInfo().get("Info");
		// The keys must match the channel's text exactly, including its spelling and the double
		// space.
		assertEquals(2L, info.get("Successfull requests"));
		assertEquals(1L, info.get("Erroneous  requests"));

		channel.resetAdapterState();
		info = channel.getState().getDetailInfo().get("Info");
		assertEquals(0L, info.get("Successfull requests"));
		assertEquals(0L, info.get("Erroneous  requests"));

		// After stop the state is 0 and calls are rejected with adapter_is_currently_not_running
		// in the message.
		channel.stop();
		assertEquals(0, channel.getState().getAdapterState());
		try {
			call(channel, rfc("STFC_CONNECTION", ""));
			fail();
		} catch (EpiBaseException e) {
			assertTrue(e.getMessage().contains("adapter_is_currently_not_running"));
		}
	}

	/**
	 * Deploys a fresh SapOutboundInstance; function null leaves request and response types unset.
	 */
	private SapOutboundInstance deploy(int mode, boolean errorAsResponse, String function) throws Exception {
		SapOutboundInstance instance = new SapOutboundInstance();
		deploy(mode, errorAsResponse, function, instance);
		return instance;
	}

	/**
	 * Every configuration is named "toSap" plus the mode number and gets queue Q1 whatever the
	 * mode; it is stored in the scenario and then deployed with the given instance.
	 */
	private void deploy(int mode, boolean errorAsResponse, String function, ChannelInstance instance)
			throws Exception {
		SAPOutboundChannel channel = host.scenario.create(SAPOutboundChannel.class);
		channel.setName("toSap" + mode);
		channel.setMode(mode);
		channel.setQueueName("Q1");
		channel.setReturnBapiErrorAsResponse(errorAsResponse);
		channel.setSapClientDestination(new Reference<SapClientDestination>(destination.getQualifiedName()));
		if (function != null) {
			channel.setRequestMessage(messageType(function, true));
			channel.setResponseMessage(messageType(function, false));
		}
		host.scenario.store(channel);
		host.adapterFramework.deploy(channel, instance);
	}

	/**
	 * Emits an XSD in namespace urn:test for the request or response side of the function's
	 * template, read from SAPOUT's JCo repository, then stores a MessageType built from it and
	 * returns its reference.
	 */
	private Reference<MessageType> messageType(String function, boolean request) throws Exception {
		ByteArrayOutputStream xsd = new ByteArrayOutputStream();
		new RfcSchemaEmitter("urn:test", xsd).emitMessage(JCoDestinationManager.getDestination(
				destination.getQualifiedName().toString()).getRepository().getFunctionTemplate(function), request);
		MessageType type = host.scenario.create(MessageType.class);
		type.initFromXMLSchemaDocument(xsd.toByteArray());
		host.scenario.store(type);
		return type.getReference();
	}

	/**
	 * Customer of each order SAP holds, in getOrderNumbers order; each ORDER_HEADER is cast to a
	 * Map holding a String CUSTOMER.
	 */
	private List<String> customers() {
		List<String> result = new ArrayList<String>();
		for (String number : sap.getOrderNumbers()) {
			result.add((String) ((Map<?, ?>) sap.getOrder(number).get("ORDER_HEADER")).get("CUSTOMER"));
		}
		return result;
	}

	/**
	 * Example: rfc("Z_NONE", "") gives <Z_NONE xmlns='urn:emds:rfc'></Z_NONE>.
	 */
	private static String rfc(String function, String content) {
		return "<" + function + " xmlns='urn:emds:rfc'>" + content + "</" + function + ">";
	}

	/**
	 * order("") sends an empty CUSTOMER, which the BAPI tests use to provoke the required-field
	 * error.
	 */
	private static String order(String customer) {
		return rfc("Z_BAPI_ORDER_CREATE", "<ORDER_HEADER><CUSTOMER>" + customer + "</CUSTOMER></ORDER_HEADER>");
	}

	private static String text(Object message) {
		return HostMessages.print((Message) message);
	}

	/**
	 * Puts the parsed message under MSG, then reads more as key/value pairs, so ("COMMITWAIT",
	 * TRUE) adds COMMITWAIT=true; an odd count throws ArrayIndexOutOfBoundsException at the last
	 * key.
	 */
	private static Map<String, Object> props(String xml, Object... more) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("MSG", HostMessages.parse(xml));
		for (int i = 0; i < more.length; i += 2) {
			props.put((String) more[i], more[i + 1]);
		}
		return props;
	}

	/**
	 * The context is committed only if serveMethod returns; close runs in finally either way, so a
	 * failing call is closed uncommitted and its exception propagates.
	 */
	private static Map<String, Object> serve(SapOutboundInstance channel, Map<String, Object> props)
			throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			Map<String, Object> answer = channel.serveMethod(props, false);
			handle.commit();
			return answer;
		} finally {
			handle.close();
		}
	}

	private static Message call(SapOutboundInstance channel, String xml) throws EpiBaseException {
		return (Message) serve(channel, props(xml)).get("MSG");
	}

	/**
	 * Props are built inside the Callable, when the engine runs the step, and no RuntimeContext is
	 * opened here; reusing a name within one process is how the tRFC test retries a step.
	 */
	private Map<String, Object> step(ProcessInstance process, String name, final SapOutboundInstance channel,
			final String xml, final Object... more) throws EpiBaseException {
		return host.processEngine.runStep(process, name, new Callable<Map<String, Object>>() {
			public Map<String, Object> call() throws Exception {
				return channel.serveMethod(props(xml, more), false);
			}
		});
	}
}
