/*
 * Walks the RFC import wizard through its search and selection pages, checking which function
 * names a search finds, how an empty selection and failed or unselected repository lookups are
 * reported, and that cancelling stores no MessageType. Fields and combos are set on the event
 * thread, buttons are pressed through HostFixture.click, and each step then waits for the next
 * page or dialog by its title.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.graph.base.standard.RfcImportHandlerTest;
import emds.host.HostDesigner;
import emds.host.HostFixture;
import emds.host.HostSwing;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

public class RfcWizardPage3Test {

	/**
	 * A fresh fixture for each test instance; closing it after the test also disposes all windows.
	 */
	private final HostFixture host = new HostFixture();
	private Window wizard;

	@After
	public void tearDown() {
		host.close();
	}

	private List<String> search(String function, String group, String language) throws Exception {
		// The three text fields are found through their form labels and set on the event thread
		// before Next runs the search.
		SwingUtilities.invokeAndWait(() -> {
			String[][] fields = { { "Function", function }, { "Group", group }, { "Language", language } };
			for (String[] f : fields) {
				((JTextComponent) HostFixture.labelled(wizard, f[0])).setText(f[1]);
			}
		});
		HostFixture.click(wizard, "Next");
		return rows(RfcImportHandlerTest.page(wizard, "Select RFC-Function"));
	}

	/** the function names, '>' marks the selected one */
	private static List<String> rows(JTable table) {
		return HostSwing.onEventThread(() -> {
			List<String> rows = new ArrayList<String>();
			for (int row = 0; row < table.getRowCount(); row++) {
				rows.add((table.isRowSelected(row) ? ">" : "") + table.getValueAt(row, 0));
			}
			return rows;
		});
	}

	private String closeMessage(String title) throws Exception {
		Window dialog = HostFixture.window(title);
		// The message is read on the event thread before OK closes the dialog.
		Object text = HostSwing.onEventThread(() -> HostFixture.find(dialog, JOptionPane.class, null).getMessage());
		HostFixture.click(dialog, "OK");
		return text.toString();
	}

	private void back(String toTitle) throws Exception {
		HostFixture.click(wizard, "Back");
		RfcImportHandlerTest.page(wizard, toTitle);
	}

	/** the error shown when the search runs on the SAP system at that index of page 1 (-1: none) */
	private String lookupError(int destination) throws Exception {
		// Two Back steps reach page 1, where the destination combo is set; index -1 clears the
		// selection.
		back("Define search");
		back("Define base attributes");
		SwingUtilities.invokeAndWait(() -> HostFixture.find(wizard, JComboBox.class, "environmentEntries").setSelectedIndex(destination));
		HostFixture.click(wizard, "Next");
		RfcImportHandlerTest.page(wizard, "Define search");
		HostFixture.click(wizard, "Next");
		return closeMessage("SAP-Channel");
	}

	@Test
	public void searchPatternsAndFailures() throws Exception {
		HostDesigner designer = RfcImportHandlerTest.open(host);
		host.clientDestination("RFI-BAD", "saprfi", "31", "wrong");
		AtomicReference<Object> result = RfcImportHandlerTest.startImport(host, designer);
		wizard = HostFixture.window("wizard.IMPORT_RFC");
		HostFixture.click(wizard, "Next");

		// The lowercase pattern z_rfc* must find both Z_RFC functions.
		assertEquals(Arrays.asList("Z_RFC_IMPORT", "Z_RFC_NESTED"), search("z_rfc*", "*", "*"));
		// Finish with no row selected must show a message and keep the wizard open.
		HostFixture.click(wizard, "Finish");
		assertEquals("Please select one entry for import", closeMessage("Import of rfc-function type"));
		back("Define search");
		// A single hit comes preselected, shown with '>'; with language DE nothing matches.
		assertEquals(Arrays.asList(">Z_RFC_IMPORT"), search("*RFC*", "ZIMP", ""));
		back("Define search");
		assertEquals(Arrays.asList(), search("*", "*", "DE"));

		// The error dialog must report the failed logon, and the selection page is left empty
		// afterwards.
		String error = lookupError(1);
		assertTrue(error, error.matches("Lookup in SAP repository\n.*password is incorrect.*"));
		assertEquals(Arrays.asList(), rows(RfcImportHandlerTest.page(wizard, "Select RFC-Function")));
		assertEquals("Lookup in SAP repository\nNo SAP system selected", lookupError(-1));

		// Cancel ends the import, so result gets set, and no type was stored.
		HostFixture.click(wizard, "Cancel");
		HostFixture.waitUntil(() -> result.get() != null);
		assertEquals(0, host.scenario.getElements(MessageType.class).size());
	}
}
