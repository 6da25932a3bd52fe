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
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SapDestinationDialogTest {

	private final HostFixture fx = new HostFixture();
	private final HostDesignerRegistry registry = new HostDesignerRegistry();
	private HostEntryDialog dialog;
	private FutureTask<Boolean> result;

	@Before
	public void setUp() throws Exception {
		fx.startSap("/sap-destinations.xml");
		registry.registerEntry(SapClientDestination.class, SAPClientPanelDescriptor.class, new SapClientValidator(),
				SAPClientConnectionFactory.class);
		registry.registerEntry(SapServerDestination.class, SAPServerPanelDescriptor.class, new SapServerValidator(), null);
	}

	@After
	public void tearDown() throws Exception {
		for (Window w : Window.getWindows()) {
			SwingUtilities.invokeAndWait(w::dispose);
		}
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
		assertEquals("EN", field(w, "description.language").getText());
		assertEquals("old", field(w, "description.password").getText());
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) labeled(w, "Mode")).setSelectedIndex(1);
			field(w, "description.message_server_host").setText("sapdst-ms");
			field(w, "description.server_group").setText("DSTGRP");
			field(w, "description.system_id").setText("DST");
			field(w, "Capacity").setText("25");
			((JComboBox<?>) labeled(w, "Use pooled connection")).setSelectedIndex(1);
			field(w, "description.password").setText("Geheim42");
		});
		assertFalse(field(w, "description.application_host").isEditable());
		assertTrue(field(w, "description.message_server_host").isEditable());
		assertEquals("25 10", field(w, "Capacity").getText() + " " + field(w, "Peaklimit").getText());
		click(w, "OK");
		assertTrue(result.get(5, TimeUnit.SECONDS));

		assertTrue(d.isLoadBalanced() && d.isConnectionPooling());
		Properties p = d.getAllConnectionProperties();
		assertEquals(null, p.getProperty("jco.client.ashost"));
		assertEquals("sapdst-ms DSTGRP DST 25 60000 Geheim42 EN", p.getProperty("jco.client.mshost") + " "
				+ p.getProperty("jco.client.group") + " " + p.getProperty("jco.client.r3name") + " "
				+ p.getProperty("jco.destination.pool_capacity") + " "
				+ p.getProperty("jco.destination.expiration_time") + " " + p.getProperty("jco.client.passwd") + " "
				+ p.getProperty("jco.client.lang"));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(stored)) {
			out.writeObject(d);
		}
		assertFalse(stored.toString("ISO-8859-1").contains("Geheim42"));
	}

	@Test
	public void testClientConnection() throws Exception {
		LandscapeSupportProvider provider = fx.provider(new emds.epi.graph.runtime.LandscapeDestinationDataProvider());
		registry.addSupportProvider(provider);
		Container w = open(fx.clientDestination("DST", "sapdst", "51", "secret"));
		assertThat(testConnection(w), containsString("succeeded"));

		SwingUtilities.invokeAndWait(() -> field(w, "description.password").setText("wrong"));
		assertThat(testConnection(w), containsString("Failed to connect to SAP System"));
		SwingUtilities.invokeAndWait(() -> {
			field(w, "description.password").setText("secret");
			field(w, "description.application_host").setText("nohost");
		});
		assertThat(testConnection(w), containsString("Failed to connect to SAP System"));
		provider.release();
		assertThat(testConnection(w), containsString("Probably jco is not activated"));
		click(w, "Cancel");
		assertFalse(result.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void editServerDestination() throws Exception {
		SapClientDestination a = fx.clientDestination("A", "sapdst", "51", "secret");
		SapClientDestination b = fx.clientDestination("B", "sapdst", "51", "secret");
		SapServerDestination s = fx.scenario.create(SapServerDestination.class);
		s.setName("SRV");
		s.getServerProperties().setProperty("jco.server.gwhost", "sapdst");
		s.getServerProperties().setProperty("jco.server.gwserv", "sapgw51");
		s.getServerProperties().setProperty("jco.server.progid", "PROG");
		s.getServerProperties().setProperty("jco.server.repository_destination", b.getQualifiedName().toString());
		Container w = open(s);
		assertEquals("1", field(w, "description.connection_count").getText());
		JComboBox<?> repository = (JComboBox<?>) find(w, c -> "environmentEntries".equals(c.getName()));
		assertSame(b, repository.getSelectedItem());
		SwingUtilities.invokeAndWait(() -> {
			field(w, "description.programm-id").setText("PROG2");
			repository.setSelectedItem(a);
		});
		SapServerDestination test = (SapServerDestination) HostSwing.onEventThread(() -> dialog.getPanel().getEntry());
		assertNotEquals(test.getServerProperties(), s.getServerProperties());
		click(w, "OK");
		assertTrue(result.get(5, TimeUnit.SECONDS));
		assertEquals(test.getServerProperties(), s.getServerProperties());
		assertEquals("PROG2 1 " + a.getQualifiedName(), s.getServerProperties().getProperty("jco.server.progid") + " "
				+ s.getServerProperties().getProperty("jco.server.connection_count") + " "
				+ s.getServerProperties().getProperty("jco.server.repository_destination"));
	}

	private Container open(EnvironmentEntry entry) throws Exception {
		dialog = new HostEntryDialog(null, registry, fx.scenario, entry);
		result = new FutureTask<Boolean>(dialog::open);
		new Thread(result).start();
		return window(w -> "entryDialog".equals(w.getName()));
	}

	private static String testConnection(Container w) throws Exception {
		click(w, "Test connection");
		Container box = window(d -> d instanceof Dialog && "Test connection".equals(((Dialog) d).getTitle()));
		JOptionPane pane = (JOptionPane) find(box, c -> c instanceof JOptionPane);
		click(pane, "OK");
		waitFor(() -> !box.isShowing());
		return String.valueOf(pane.getMessage());
	}

	private static void click(Container w, String label) {
		JButton button = (JButton) find(w, c -> c instanceof JButton && label.equals(((JButton) c).getText()));
		SwingUtilities.invokeLater(button::doClick);
	}

	private static Component labeled(Container w, String label) {
		return ((JLabel) find(w, c -> c instanceof JLabel && label.equals(((JLabel) c).getText()))).getLabelFor();
	}

	private static JTextField field(Container w, String label) {
		Component c = labeled(w, label);
		return c instanceof JTextField ? (JTextField) c : (JTextField) find((Container) c, k -> k instanceof JTextField);
	}

	private static Component find(Container parent, Predicate<Component> test) {
		for (Component c : parent.getComponents()) {
			Component found = test.test(c) ? c : c instanceof Container ? find((Container) c, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Window window(Predicate<Window> test) throws InterruptedException {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && test.test(w)) {
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
