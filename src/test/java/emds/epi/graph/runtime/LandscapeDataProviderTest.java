/*
 * Checks that the designer-side data providers let JCo read destinations straight from the
 * scenario. A stored password change shows up on the next ping, and a server destination starts
 * under its qualified name. A change reported through onChangeEntry breaks that server, and
 * release makes the destination name unknown. It then checks that RfcGuiDestinationDataProvider,
 * registered alone, serves its own destination but not another name.
 */
package emds.epi.graph.runtime;

import static org.junit.Assert.assertEquals;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.adapter.sap.rfc.gui.RfcGuiDestinationDataProvider;
import emds.host.HostFixture;

import org.junit.After;
import org.junit.Test;

public class LandscapeDataProviderTest {

	private final HostFixture fx = new HostFixture();

	@After
	public void tearDown() {
		fx.close();
	}

	@Test
	public void jcoReadsScenarioEntries() throws Exception {
		fx.startSap("/sap-destinations.xml");
		SapClientDestination client = fx.clientDestination("DST", "sapdst", "51", "secret");
		String name = client.getQualifiedName().toString();
		LandscapeDestinationDataProvider destinations = fx.provider(new LandscapeDestinationDataProvider());
		LandscapeServerDataProvider servers = fx.provider(new LandscapeServerDataProvider());
		JCoDestinationManager.getDestination(name).ping();
		client.setJcoProperty("jco.client.passwd", "wrong");
		// Storing the entry in the scenario is enough; no landscape call is made before the next
		// ping fails logon.
		fx.scenario.store(client);
		assertEquals("JCO_ERROR_LOGON_FAILURE", HostFixture.jcoError(() -> JCoDestinationManager.getDestination(name).ping()));

		SapServerDestination server = fx.scenario.create(SapServerDestination.class);
		server.getServerProperties().setProperty("jco.server.gwhost", "sapdst");
		server.getServerProperties().setProperty("jco.server.gwserv", "sapgw51");
		server.getServerProperties().setProperty("jco.server.progid", "PROG");
		server.getServerProperties().setProperty("jco.server.repository_destination", name);
		String serverName = server.getQualifiedName().toString();
		JCoServer jcoServer = JCoServerFactory.getServer(serverName);
		jcoServer.start();
		assertEquals(JCoServerState.ALIVE, jcoServer.getState());
		jcoServer.release();
		server.getServerProperties().setProperty("jco.server.gwhost", "");
		// The server provider is told of the change explicitly; with an empty gateway host JCo
		// reports a configuration error.
		servers.onChangeEntry(server);
		assertEquals("JCO_ERROR_CONFIGURATION", HostFixture.jcoError(() -> JCoServerFactory.getServer(serverName)));

		destinations.release();
		// After release the provider no longer answers, so JCo reports the destination as an
		// unknown resource.
		assertEquals("JCO_ERROR_RESOURCE", HostFixture.jcoError(() -> JCoDestinationManager.getDestination(name)));
		client.setJcoProperty("jco.client.passwd", "secret");
		RfcGuiDestinationDataProvider gui = new RfcGuiDestinationDataProvider(
				ReferenceFactory.createReferenceFromQName(client.getQualifiedName(), SapClientDestination.class), fx.scenario);
		Environment.registerDestinationDataProvider(gui);
		try {
			JCoDestinationManager.getDestination(name).ping();
			// A name other than the provider's own reference gets the resource error.
			assertEquals("JCO_ERROR_RESOURCE", HostFixture.jcoError(() -> JCoDestinationManager.getDestination("{S1}99")));
		} finally {
			// JCo's Environment is global to the JVM, so the provider is unregistered even when an
			// assertion fails.
			Environment.unregisterDestinationDataProvider(gui);
		}
	}
}
