/*
 * Drives the destination entry dialogs for both destination kinds. Each test opens a dialog on its
 * own thread, changes fields on the event thread, then reads the dialog's result and the entry.
 * The tests cover editing a client destination into load-balanced, pooled mode, and the Test
 * connection button with good settings, bad settings and no data provider. They also cover editing
 * a server destination's program id and repository destination. setUp starts SAP from a resource
 * and registers both entry kinds; open fills the dialog and result fields the tests read later.
 */
package emds.epi.impl.adapter.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.host.HostDesignerRegistry;
import emds.host.HostEntryDialog;
import emds.host.HostFixture;
import emds.host.HostSwing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SapDestinationDialogTest {

	private final HostFixture fx = new HostFixture();
	private final HostDesignerRegistry registry = new HostDesignerRegistry();
	/**
	 * Both are set by open and read later by the test that opened the dialog.
	 */
	private HostEntryDialog dialog;
	private FutureTask<Boolean> result;

	@Before
	public void setUp() throws Exception {
		fx.startSap("/sap-destinations.xml");
		registry.registerEntry(SapClientDestination.class, SAPClientPanelDescriptor.class, new SapClientValidator(),
				SAPClientConnectionFactory.class);
		// A server destination has no connection factory.
		registry.registerEntry(SapServerDestination.class, SAPServerPanelDescriptor.class, new SapServerValidator(), null);
	}

	@After
	public void tearDown() throws Exception {
		fx.close();
	}

	@Test
	public void editClientDestination() throws Exception {
		SapClientDestination d = fx.scenario.create(SapClientDestination.class);
		d.setName("QAS");
		d.setJcoProperty("jco.client.ashost", "sapdst");
		d.setJcoProperty("jco.client.client", "001");
		d.setJcoProperty("jco.client.user", "DEVELOPER");
		d.setJcoProperty("jco.client.passwd", "old");
		Container w = open(d);
		// The language shows EN although the entry never set one.
		assertEquals("EN", field(w, "description.language").getText());
		assertEquals("old", field(w, "description.password").getText());
		// Index 1 of Mode selects load-balanced mode and index 1 of Use pooled connection turns
		// pooling on, as the checks after OK show.
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) HostFixture.labelled(w, "Mode")).setSelectedIndex(1);
			field(w, "description.message_server_host").setText("sapdst-ms");
			field(w, "description.server_group").setText("DSTGRP");
			field(w, "description.system_id").setText("DST");
			field(w, "Capacity").setText("25");
			((JComboBox<?>) HostFixture.labelled(w, "Use pooled connection")).setSelectedIndex(1);
			field(w, "description.password").setText("Geheim42");
		});
		// Switching mode makes the application host read-only and the message server host
		// editable.
		assertFalse(field(w, "description.application_host").isEditable());
		assertTrue(field(w, "description.message_server_host").isEditable());
		// Only Capacity was typed; Peaklimit shows 10 without being entered.
		assertEquals("25 10", field(w, "Capacity").getText() + " " + field(w, "Peaklimit").getText());
		HostFixture.click(w, "OK");
		// The dialog's open returns true for OK; the wait is capped at five seconds.
		assertTrue(result.get(5, TimeUnit.SECONDS));

		assertTrue(d.isLoadBalanced() && d.isConnectionPooling());
		Properties p = d.getAllConnectionProperties();
		// In load-balanced mode the application host is dropped from the properties.
		assertEquals(null, p.getProperty("jco.client.ashost"));
		// The expiration time 60000 and the language EN are stored although neither was typed.
		assertEquals("sapdst-ms DSTGRP DST 25 60000 Geheim42 EN", p.getProperty("jco.client.mshost") + " "
				+ p.getProperty("jco.client.group") + " " + p.getProperty("jco.client.r3name") + " "
				+ p.getProperty("jco.destination.pool_capacity") + " "
				+ p.getProperty("jco.destination.expiration_time") + " " + p.getProperty("jco.client.passwd") + " "
				+ p.getProperty("jco.client.lang"));
		// The entry is serialized, and the bytes, read as ISO-8859-1, must not hold the typed
		// password.
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(stored)) {
			out.writeObject(d);
		}
		assertFalse(stored.toString("ISO-8859-1").contains("Geheim42"));
	}

	@Test
	public void testClientConnection() throws Exception {
		// The provider goes to the registry so the dialog's Test connection can resolve the
		// destination through it.
		LandscapeSupportProvider provider = fx.provider(new emds.epi.graph.runtime.LandscapeDestinationDataProvider());
		registry.addSupportProvider(provider);
		Container w = open(fx.clientDestination("DST", "sapdst", "51", "secret"));
		assertThat(testConnection(w), containsString("succeeded"));

		// The password is changed only in the dialog, and without OK the next test already uses
		// the panel's current values.
		SwingUtilities.invokeAndWait(() -> field(w, "description.password").setText("wrong"));
		assertThat(testConnection(w), containsString("Failed to connect to SAP System"));
		SwingUtilities.invokeAndWait(() -> {
			field(w, "description.password").setText("secret");
			field(w, "description.application_host").setText("nohost");
		});
		assertThat(testConnection(w), containsString("Failed to connect to SAP System"));
		// Once the provider is released, the test connection reports that JCo is probably not
		// activated.
		provider.release();
		assertThat(testConnection(w), containsString("Probably jco is not activated"));
		HostFixture.click(w, "Cancel");
		// Cancel makes open return false.
		assertFalse(result.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void editServerDestination() throws Exception {
		// Two client destinations give the repository list a choice; the server starts on B.
		SapClientDestination a = fx.clientDestination("A", "sapdst", "51", "secret");
		SapClientDestination b = fx.clientDestination("B", "sapdst", "51", "secret");
		SapServerDestination s = fx.scenario.create(SapServerDestination.class);
		s.setName("SRV");
		s.getServerProperties().setProperty("jco.server.gwhost", "sapdst");
		s.getServerProperties().setProperty("jco.server.gwserv", "sapgw51");
		s.getServerProperties().setProperty("jco.server.progid", "PROG");
		s.getServerProperties().setProperty("jco.server.repository_destination", b.getQualifiedName().toString());
		Container w = open(s);
		// The connection count shows 1 although it was never set.
		assertEquals("1", field(w, "description.connection_count").getText());
		JComboBox<?> repository = HostFixture.find(w, JComboBox.class, "environmentEntries");
		// The list holds the destination objects, so the selection is the very instance b.
		assertSame(b, repository.getSelectedItem());
		SwingUtilities.invokeAndWait(() -> {
			field(w, "description.programm-id").setText("PROG2");
			repository.setSelectedItem(a);
		});
		// getEntry, called on the event thread, builds an entry from the panel. Before OK it
		// differs from s, so editing does not touch s.
		SapServerDestination test = (SapServerDestination) HostSwing.onEventThread(() -> dialog.getPanel().getEntry());
		assertNotEquals(test.getServerProperties(), s.getServerProperties());
		HostFixture.click(w, "OK");
		assertTrue(result.get(5, TimeUnit.SECONDS));
		// After OK, s holds exactly the properties the panel built.
		assertEquals(test.getServerProperties(), s.getServerProperties());
		assertEquals("PROG2 1 " + a.getQualifiedName(), s.getServerProperties().getProperty("jco.server.progid") + " "
				+ s.getServerProperties().getProperty("jco.server.connection_count") + " "
				+ s.getServerProperties().getProperty("jco.server.repository_destination"));
	}

	/**
	 * The dialog's open blocks until it closes, so it runs in its own thread inside a FutureTask
	 * whose result the test reads; window waits for the dialog to show.
	 */
	private Container open(EnvironmentEntry entry) throws Exception {
		dialog = new HostEntryDialog(null, registry, fx.scenario, entry);
		result = new FutureTask<Boolean>(dialog::open);
		new Thread(result).start();
		return HostFixture.window("entryDialog");
	}

	/**
	 * Clicks Test connection, confirms the message box, waits for it to close and returns its
	 * message as text.
	 */
	private static String testConnection(Container w) throws Exception {
		HostFixture.click(w, "Test connection");
		Container box = HostFixture.window("Test connection");
		JOptionPane pane = HostFixture.find(box, JOptionPane.class, null);
		HostFixture.click(pane, "OK");
		HostFixture.waitUntil(() -> !box.isShowing());
		return String.valueOf(pane.getMessage());
	}

	private static JTextField field(Container w, String label) {
		Component c = HostFixture.labelled(w, label);
		// Some labels name a container rather than the field itself; then the first text field
		// inside it is used.
		return c instanceof JTextField ? (JTextField) c : HostFixture.find((Container) c, JTextField.class, null);
	}
}
