/*
 * Runs the RFC import command through its wizard against an SAP system loaded from a test resource
 * and checks the request and response message types it creates. It also checks that the command
 * throws, without opening the wizard, when the JCo setting is off. The public static helpers open,
 * startImport and page are shared with other tests.
 */
package emds.epi.graph.base.standard;

import static emds.epi.impl.adapter.sap.RfcSchemaEmitterTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.graph.runtime.LandscapeDestinationDataProvider;
import emds.host.HostDesigner;
import emds.host.HostDesignerRegistry;
import emds.host.HostFixture;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class RfcImportHandlerTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own fixture, closed again
	 * in tearDown.
	 */
	private final HostFixture host = new HostFixture();

	@After
	public void tearDown() {
		host.close();
	}

	/** the host's part and the designer */
	public static HostDesigner open(HostFixture host) throws Exception {
		host.settings.setParameter("adapter.sap.jco.enabled", "true");
		host.startSap("/rfc-import.xml");
		host.provider(new LandscapeDestinationDataProvider());
		// This is the only destination in the scenario, which is why the test picks index 0 in the
		// wizard's environment list.
		host.clientDestination("RFI", "saprfi", "31", "secret");
		return HostDesigner.open(host.scenario, new HostDesignerRegistry());
	}

	/** IMPORT.RFC as the designer runs it; result: "done" or the failure */
	public static AtomicReference<Object> startImport(HostFixture host, HostDesigner designer) {
		AtomicReference<Object> result = new AtomicReference<Object>();
		// Queued on the event thread without waiting, because executeCommand returns only after
		// the wizard finishes. The reference stays null until then, then holds "done" or the
		// exception.
		SwingUtilities.invokeLater(() -> {
			try {
				new RfcImportHandler().executeCommand(new ScenarioGuiCommand("IMPORT.RFC", designer, host.scenario));
				result.set("done");
			} catch (Exception e) {
				result.set(e);
			}
		});
		return result;
	}

	/** waits for the wizard page; its table if any */
	public static JTable page(Window wizard, String title) throws InterruptedException {
		// Waits until the wizard's title label reads the given title, then returns the first table
		// on that page.
		HostFixture.waitUntil(() -> title.equals(HostFixture.find(wizard, JLabel.class, "wizard.title").getText()));
		return HostFixture.find(wizard, JTable.class, null);
	}

	@Test
	public void importCreatesRequestAndResponseTypes() throws Exception {
		HostDesigner designer = open(host);
		AtomicReference<Object> result = startImport(host, designer);
		Window wizard = HostFixture.window("wizard.IMPORT_RFC");
		// Index 0 is the single client destination that open created.
		SwingUtilities.invokeAndWait(() -> HostFixture.find(wizard, JComboBox.class, "environmentEntries").setSelectedIndex(0));
		HostFixture.click(wizard, "Next");
		HostFixture.click(wizard, "Next");
		JTable table = page(wizard, "Select RFC-Function");
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 0 holds the function name; only the matching row ends up selected.
				if (table.getValueAt(row, 0).equals("Z_RFC_IMPORT")) {
					table.setRowSelectionInterval(row, row);
				}
			}
		});
		HostFixture.click(wizard, "Finish");
		// The command ends only after Finish is processed, so the result is polled instead of read
		// at once.
		HostFixture.waitUntil(() -> result.get() != null);
		assertEquals("done", result.get());

		List<MessageType> types = host.scenario.getElements(MessageType.class);
		assertEquals("[Z_RFC_IMPORT, Z_RFC_IMPORT.Response]", types.toString());
		// In the notation of RfcSchemaEmitterTest.tree, the request type holds COUNT, ADDRESS and
		// STAMP plus the LINES table, and the response holds RESULT and STAMP plus the same table.
		assertEquals("Z_RFC_IMPORT[1..1](COUNT:int ADDRESS(CITY:string SINCE:date) STAMP:time"
				+ " tables(LINES[0..*](QTY:int PRICE:decimal)))", tree(types.get(0).getContentTree(host.scenario)));
		assertEquals("Z_RFC_IMPORT[1..1](RESULT:double STAMP:time"
				+ " tables(LINES[0..*](QTY:int PRICE:decimal)))", tree(types.get(1).getContentTree(host.scenario)));
		// The response type is named Z_RFC_IMPORT.Response, yet its root element keeps the
		// function name in the urn:emds:rfc namespace.
		assertEquals("{urn:emds:rfc}Z_RFC_IMPORT", types.get(1).getMessageTypeRootName().toString());
		for (MessageType type : types) {
			assertEquals("RFC", host.scenario.getElementInfo(type.getReference()).getProperty("GENIDOCTYP"));
			assertEquals(host.scenario.getBaseGroup("MessageType", MessageType.class).getReference(), type.getGroup());
		}
		// After the import the designer selects the response type, the second one in the list.
		assertEquals(types.get(1), designer.getSelectedElement());
	}

	@Test
	public void disabledSettingOpensNoWizard() throws Exception {
		HostDesigner designer = open(host);
		// Both an explicit "false" and a cleared setting count as disabled.
		for (String value : new String[] { "false", null }) {
			host.settings.setParameter("adapter.sap.jco.enabled", value);
			try {
				new RfcImportHandler().executeCommand(new ScenarioGuiCommand("IMPORT.RFC", designer, host.scenario));
				fail();
			} catch (ConfigurationException expected) {
				assertNull(HostFixture.showing("wizard.IMPORT_RFC"));
			}
		}
	}
}
