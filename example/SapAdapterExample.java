/*
 * Builds a sample scenario in the host environment: a client destination, a server destination
 * that looks up function metadata through that client, and an outbound and an inbound channel
 * bound to them. It then registers the plug-in's classes with the landscape and a designer
 * registry, and the first argument picks what runs next. Designer mode initializes landscape
 * support providers and opens the designer. Server mode deploys both channels behind a process
 * that forwards each inbound request to the outbound channel, makes one call from the SAP system
 * and tears everything down. The SAP system started first is stopped on every path, including the
 * usage error.
 */
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.graph.base.standard.RfcImportHandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.sap.SAPClientConnectionFactory;
import emds.epi.impl.adapter.sap.SAPClientPanelDescriptor;
import emds.epi.impl.adapter.sap.SAPServerPanelDescriptor;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.adapter.sap.SapClientValidator;
import emds.epi.impl.adapter.sap.SapConfigurationCheck;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.adapter.sap.SapServerValidator;
import emds.epi.impl.adapter.sap.rfc.channel.SAPInboundChannel;
import emds.epi.impl.adapter.sap.rfc.channel.SAPInboundValidator;
import emds.epi.impl.adapter.sap.rfc.channel.SAPOutboundChannel;
import emds.epi.impl.adapter.sap.rfc.channel.SAPOutboundValidator;
import emds.epi.impl.adapter.sap.rfc.channel.SabInboundInstance;
import emds.epi.impl.adapter.sap.rfc.channel.SapOutboundInstance;
import emds.epi.impl.adapter.sap.rfc.gui.SAPInboundAdapterGui;
import emds.epi.impl.adapter.sap.rfc.gui.SAPOutboundAdapterGui;
import emds.host.*;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import sapsystem.SapSystem;

/**
 * Does the host platform's part and starts the plug-in: "designer" (default) opens the designer on a
 * sample scenario, "server [text]" lets the stand-in SAP system call the inbound channel once.
 */
public class SapAdapterExample {
	/**
	 * Held in a static field so the level set in main stays on this logger, since
	 * java.util.logging keeps loggers only weakly referenced.
	 */
	private static final Logger PLUGIN_LOG = Logger.getLogger("emds");

	public static void main(String[] args) throws Exception {
		PLUGIN_LOG.setLevel(Level.WARNING);
		// The path is relative to the working directory, so the example has to be started from the
		// directory that holds example/.
		final SapSystem sap = SapSystem.start(new File("example/sap-system.xml"));

		final HostServices host = new HostServices("Sample");

		// the sample scenario: destinations and channels
		SapClientDestination client = host.scenario.create(SapClientDestination.class);
		client.setName("NPL");
		client.setJcoProperty("jco.client.ashost", "sapnpl");
		client.setJcoProperty("jco.client.sysnr", "00");
		client.setJcoProperty("jco.client.client", "001");
		client.setJcoProperty("jco.client.user", "DEVELOPER");
		client.setJcoProperty("jco.client.passwd", "secret");
		client.setJcoProperty("jco.client.lang", "EN");
		host.scenario.store(client);

		SapServerDestination server = host.scenario.create(SapServerDestination.class);
		server.setName("NPL server");
		Properties gateway = server.getServerProperties();
		gateway.setProperty("jco.server.gwhost", "sapnpl");
		gateway.setProperty("jco.server.gwserv", "sapgw00");
		gateway.setProperty("jco.server.progid", "SAMPLE_SERVER");
		gateway.setProperty("jco.server.connection_count", "1");
		// JCo fetches function metadata for the server through the destination named here. The
		// name is the client's qualified name as text, the same form the destination data
		// providers answer to in the tests.
		gateway.setProperty("jco.server.repository_destination", client.getQualifiedName().toString());
		host.scenario.store(server);

		final SAPOutboundChannel outbound = host.scenario.create(SAPOutboundChannel.class);
		outbound.setName("To SAP");
		// Channels point to destinations through references built from qualified names, not
		// through the destination objects.
		outbound.setSapClientDestination(ReferenceFactory.createReferenceFromQName(client.getQualifiedName(), SapClientDestination.class));
		outbound.setMode(SAPOutboundChannel.MODE_SRFC);
		host.scenario.store(outbound);

		SAPInboundChannel inbound = host.scenario.create(SAPInboundChannel.class);
		inbound.setName("From SAP");
		inbound.setSapServerDestination(ReferenceFactory.createReferenceFromQName(server.getQualifiedName(), SapServerDestination.class));
		host.scenario.store(inbound);

		// the plug-in's classes, registered where the host would
		host.landscape.registerConnectionFactory(SapClientDestination.class, SAPClientConnectionFactory.class);
		host.landscape.addEntry(client);
		host.landscape.addEntry(server);
		HostDesignerRegistry registry = new HostDesignerRegistry();
		registry.addCommandHandler(new RfcImportHandler());
		registry.registerEntry(SapClientDestination.class, SAPClientPanelDescriptor.class, new SapClientValidator(), SAPClientConnectionFactory.class);
		// A server destination registers no connection factory.
		registry.registerEntry(SapServerDestination.class, SAPServerPanelDescriptor.class, new SapServerValidator(), null);
		registry.registerChannel(SAPOutboundChannel.class, SAPOutboundAdapterGui.class, new SAPOutboundValidator());
		registry.registerChannel(SAPInboundChannel.class, SAPInboundAdapterGui.class, new SAPInboundValidator());
		SapConfigurationCheck check = new SapConfigurationCheck();

		String mode = args.length > 0 ? args[0] : "designer";
		if (mode.equals("designer")) {
			// These are the designer-side providers from emds.epi.graph.runtime; server mode uses
			// the same-named classes from emds.epi.impl.adapter.sap, hence the full names here.
			final LandscapeSupportProvider[] providers = { new emds.epi.graph.runtime.LandscapeDestinationDataProvider(),
					new emds.epi.graph.runtime.LandscapeServerDataProvider(), check };
			for (LandscapeSupportProvider provider : providers) {
				// Each provider is initialized before the registry gets it, and the window
				// listener releases the same array when the designer closes.
				provider.initialize();
				registry.addSupportProvider(provider);
			}
			// The RFC import refuses to run unless this setting is "true"; RfcImportHandlerTest
			// shows a ConfigurationException for "false" and for an unset value.
			host.settings.setParameter("adapter.sap.jco.enabled", "true");
			HostDesigner designer = HostDesigner.open(host.scenario, registry);
			// main returns once the designer is open, so cleanup waits for the window to close:
			// providers are released and only then is the SAP system stopped.
			designer.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					for (LandscapeSupportProvider provider : providers) {
						provider.release();
					}
					sap.stop();
				}
			});
		} else if (mode.equals("server")) {
			String text = args.length > 1 ? args[1] : "hello";
			// Providers registered with the landscape make JCo follow its entries;
			// landscape.release at the end unregisters them again.
			host.landscape.registerSupportProvider(new emds.epi.impl.adapter.sap.LandscapeDestinationDataProvider());
			host.landscape.registerSupportProvider(new emds.epi.impl.adapter.sap.LandscapeServerDataProvider());
			host.landscape.registerSupportProvider(check);
			// Throws a ConfigurationException when the JCo classes cannot be loaded, so the run
			// stops before any channel is deployed.
			check.loadConfiguration(null);

			// The outbound channel is deployed first because the process body below borrows it for
			// each request.
			SapOutboundInstance toSap = new SapOutboundInstance();
			host.adapterFramework.deploy(outbound, toSap);
			SabInboundInstance fromSap = new SabInboundInstance();
			// The process body runs once per inbound request: the message under variable "MSG" is
			// printed, sent through the outbound channel, and the response is returned under the
			// same variable name.
			fromSap.assignEventPublisher(new HostEventPublisher(fromSap, new HostProcessBody() {
				// the sample process: passes the request to the outbound channel, answers its response
				public SignalContainer run(VariableContainer request) throws Exception {
					Message message = (Message) request.getVariable("MSG");
					System.out.println("Request message:\n" + HostMessages.print(message));
					// The exclusive reference is handed back in the finally block, so a failing
					// call does not leave the channel held.
					SapOutboundInstance channel = (SapOutboundInstance) host.adapterFramework.getExclusiveReference(outbound.getReference());
					try {
						Map<String, Object> props = new HashMap<String, Object>();
						props.put("MSG", message);
						Message response = (Message) channel.serveMethod(props, false).get("MSG");
						System.out.println("Response message:\n" + HostMessages.print(response));
						HostVariables result = new HostVariables();
						result.setVariable("MSG", response);
						// The SUCCESS signal carries the response variables back to the inbound
						// channel.
						return new SignalContainer(ProcessSignal.SUCCESS, result);
					} finally {
						host.adapterFramework.releaseChannel(outbound.getReference(), channel);
					}
				}
			}, host.processEngine));
			// Set before deploy so the channel starts with best-effort delivery.
			fromSap.setRequiredQOS(new ChannelQOSLevel(QualityOfService.BEST_EFFORT, false));
			host.adapterFramework.deploy(inbound, fromSap);
			// Polls every 100 ms for at most 100 rounds, about 10 seconds, until the adapter state
			// reads 1; the call below is made even if it never does.
			for (int i = 0; i < 100 && fromSap.getState().getAdapterState() != 1; i++) {
				Thread.sleep(100);
			}

			// SAMPLE_SERVER is the program id set on the server destination, which is how the SAP
			// system reaches the inbound channel; STFC_CONNECTION takes REQUTEXT and returns
			// ECHOTEXT and RESPTEXT.
			Map<String, Object> answer = sap.call("SAMPLE_SERVER", "STFC_CONNECTION", Collections.singletonMap("REQUTEXT", text));
			System.out.println("SAP received ECHOTEXT: " + answer.get("ECHOTEXT"));
			System.out.println("SAP received RESPTEXT: " + answer.get("RESPTEXT"));

			// The inbound channel goes first so no new request reaches the process while the
			// outbound channel is being removed.
			host.adapterFramework.undeploy(inbound.getReference());
			host.adapterFramework.undeploy(outbound.getReference());
			host.landscape.release();
			sap.stop();
		} else {
			// An unknown mode still stops the SAP system before exiting with status 2.
			System.err.println("usage: SapAdapterExample [designer | server [text]]");
			sap.stop();
			System.exit(2);
		}
	}
}
