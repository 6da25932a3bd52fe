/*
 * Runs the same checks as the designer-side test, but every change goes through the landscape.
 * Providers are registered with it, and entries are added, changed and deleted through it. After
 * its release, no destination data provider may be left registered in JCo.
 */
package emds.epi.impl.adapter.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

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
	public void jcoFollowsLandscapeEntries() throws Exception {
		fx.startSap("/sap-destinations.xml");
		// Registered before any entry exists, the same order the example uses.
		fx.landscape.registerConnectionFactory(SapClientDestination.class, SAPClientConnectionFactory.class);
		fx.landscape.registerSupportProvider(new LandscapeDestinationDataProvider());
		fx.landscape.registerSupportProvider(new LandscapeServerDataProvider());
		SapClientDestination client = fx.clientDestination("DST", "sapdst", "51", "secret");
		String name = client.getQualifiedName().toString();
		JCoDestinationManager.getDestination(name).ping();
		client.setJcoProperty("jco.client.passwd", "wrong");
		// These providers see the new password only once the landscape reports the change.
		fx.landscape.changeEntry(client);
		assertEquals("JCO_ERROR_LOGON_FAILURE", HostFixture.jcoError(() -> JCoDestinationManager.getDestination(name).ping()));

		SapServerDestination server = fx.scenario.create(SapServerDestination.class);
		server.getServerProperties().setProperty("jco.server.gwhost", "sapdst");
		server.getServerProperties().setProperty("jco.server.gwserv", "sapgw51");
		server.getServerProperties().setProperty("jco.server.progid", "PROG");
		server.getServerProperties().setProperty("jco.server.repository_destination", name);
		fx.landscape.addEntry(server);
		String serverName = server.getQualifiedName().toString();
		JCoServer jcoServer = JCoServerFactory.getServer(serverName);
		jcoServer.start();
		assertEquals(JCoServerState.ALIVE, jcoServer.getState());
		jcoServer.release();
		// An empty program id leaves the server without a valid configuration.
		server.getServerProperties().setProperty("jco.server.progid", "");
		fx.landscape.changeEntry(server);
		assertEquals("JCO_ERROR_CONFIGURATION", HostFixture.jcoError(() -> JCoServerFactory.getServer(serverName)));

		fx.landscape.deleteEntry(client);
		fx.landscape.deleteEntry(server);
		// Deleted entries are gone for JCo: both the destination name and the server name give the
		// resource error.
		assertEquals("JCO_ERROR_RESOURCE", HostFixture.jcoError(() -> JCoDestinationManager.getDestination(name)));
		assertEquals("JCO_ERROR_RESOURCE", HostFixture.jcoError(() -> JCoServerFactory.getServer(serverName)));
		fx.landscape.release();
		// Checked on JCo's global Environment, where a provider left behind would still be seen by
		// later tests.
		assertFalse(Environment.isDestinationDataProviderRegistered());
	}
}
