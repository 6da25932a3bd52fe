/*
 * Tests the IDoc import path against the SAP system that the fixture starts from /idoc-system.xml.
 * The wizard test runs the import command on its own thread while the test thread drives the
 * wizard's windows. The page test calls the third wizard page directly with patterns typed into
 * the second page. The schema test turns an IDOCTYPE_READ_COMPLETE result into XML Schema. setUp
 * registers two client destinations and keeps only the IDC one, which every test selects
 * explicitly. The private helpers flatten trees and tables into compact strings, so one
 * assertEquals checks a whole structure.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;

import emds.epi.decl.modell.MessageType;
import emds.epi.graph.base.standard.RfcImportHandler;
import emds.epi.graph.base.standard.ScenarioGuiCommand;
import emds.epi.graph.runtime.LandscapeDestinationDataProvider;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.host.HostDesigner;
import emds.host.HostDesignerRegistry;
import emds.host.HostFixture;
import emds.host.HostSwing;
import emds.mapping.type.XMLElementDef;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import soffico.ui.editorbase.Editor;

public class IdocImportTest {

	private HostFixture fx;
	private SapClientDestination destination;

	@Before
	public void setUp() throws Exception {
		fx = new HostFixture();
		fx.settings.setParameter("adapter.sap.jco.enabled", "true");
		fx.startSap("/idoc-system.xml");
		fx.provider(new LandscapeDestinationDataProvider());
		// Only the IDC destination is kept in a field; the tests select it by value, so this other
		// entry does not decide which system is queried.
		fx.clientDestination("other", "nohost", "99", "secret");
		destination = fx.clientDestination("IDC", "sapidoc", "41", "secret");
	}

	@After
	public void tearDown() throws Exception {
		// Clears the static main frame that the wizard test reads through Editor.getMainFrame, so
		// one test's frame does not carry over into the next.
		Editor.setMainFrame(null);
		fx.close();
	}

	@Test
	public void importIdocThroughTheWizard() throws Exception {
		HostDesigner designer = HostDesigner.open(fx.scenario, new HostDesignerRegistry());
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// executeCommand does not return until the wizard is finished, so it runs on a separate
		// thread while this thread finds and drives the windows; any exception is stored in
		// failure and checked after the join.
		Thread command = new Thread(() -> {
			try {
				new RfcImportHandler().executeCommand(new ScenarioGuiCommand("IMPORT.IDOC", Editor.getMainFrame(), fx.scenario));
			} catch (Exception e) {
				failure.set(e);
			}
		});
		command.start();
		Window wizard = HostFixture.window("wizard.IMPORT_IDOC");
		// Swing components are touched only on the event thread; onEventThread returns the
		// lambda's value, which later calls use to read the table and the row index.
		HostSwing.onEventThread(() -> {
			HostFixture.find(wizard, JComboBox.class, "environmentEntries").setSelectedItem(destination);
			((JComboBox<?>) HostFixture.labelled(wizard, "description.mode")).setSelectedIndex(0);
			return null;
		});
		HostFixture.click(wizard, "Next");
		HostSwing.onEventThread(() -> {
			((JTextField) HostFixture.labelled(wizard, "Idoctype")).setText("ZORD*");
			return null;
		});
		HostFixture.click(wizard, "Next");
		// The lookup fills the table after the Next click, so the test polls until the table
		// exists and holds exactly two rows.
		HostFixture.waitUntil(() -> {
			JTable shown = HostFixture.find(wizard, JTable.class, null);
			return shown != null && shown.getRowCount() == 2;
		});
		JTable table = HostSwing.onEventThread(() -> HostFixture.find(wizard, JTable.class, null));
		// Finish with no row selected is refused with a message dialog; message() reads that
		// dialog and dismisses it.
		HostFixture.click(wizard, "Finish");
		assertTrue(message(HostFixture.window("Import of rfc-function type")).contains("Please select one entry"));
		// Row order is not assumed: if column 2 of row 0 holds ZORDX that row is chosen, otherwise
		// row 1.
		int row = HostSwing.onEventThread(() -> "ZORDX".equals(table.getValueAt(0, 2)) ? 0 : 1);
		SwingUtilities.invokeLater(() -> table.setRowSelectionInterval(row, row));
		HostFixture.click(wizard, "Finish");
		assertTrue(message(HostFixture.window("IDOC-Channel")).contains("IDOC was successfully imported"));
		command.join(5000);
		assertNull(failure.get());

		// The import adds the message type named after the IDoc type and extension, joined by a
		// dot, and the designer selects it.
		MessageType type = fx.scenario.getElements(MessageType.class).get(0);
		assertEquals("ZORD01.ZORDX", type.getName());
		assertEquals(type, designer.getSelectedElement());
		assertEquals("IDOC", fx.scenario.getElementInfo(type.getReference()).getProperty("GENIDOCTYP"));
		// Format from tree(): "Z2HDR001 0..5 @SEGMENT?=1 <Z1HDR> 'Header'" is a segment occurring
		// 0 to 5 times, with an optional fixed attribute SEGMENT of value 1 and segment type
		// Z1HDR.
		assertEquals("ZORD01.ZORDX 1..1 'Order with extension' [IDOC 1..1 @BEGIN=1 [EDI_DC40 0..1 ["
				+ "TABNAM 0..1 len 10 'Table name', DOCNUM 0..1 len 16 'IDoc number'], "
				+ "Z2HDR001 0..5 @SEGMENT?=1 <Z1HDR> 'Header' [ORDNO 0..1 len 10 'Order number', "
				+ "Z2POS001 0..99 @SEGMENT?=1 <Z1POS> 'Item' [MATNR 0..1 len 18 'Material']], "
				+ "Z2EXT001 1..1 @SEGMENT?=1 <Z1EXT> 'Extension data' [ZNOTE 0..1 len 40 'Note']]]",
				tree(type.getContentTree(fx.scenario)));
	}

	@Test
	public void page3FiltersWholeFieldsByPatterns() throws Exception {
		IdocWizardPage1 page1 = new IdocWizardPage1(fx.scenario);
		page1.setScenario(fx.scenario);
		IdocWizardPage2 page2 = new IdocWizardPage2();
		IdocWizardPage3 page3 = new IdocWizardPage3();
		// Page 3 reads the selected destination from page 1 and the three filter patterns from
		// page 2.
		page3.setWizardPage1(page1);
		page3.setWizardPage2(page2);
		JComboBox<?> entries = HostFixture.find((Container) page1.getPanelComponent(), JComboBox.class, "environmentEntries");
		// Index -1 leaves no destination selected; onActivate then shows a modal message, so it is
		// queued with invokeLater and message() closes the dialog.
		entries.setSelectedIndex(-1);
		SwingUtilities.invokeLater(page3::onActivate);
		assertEquals("Lookup in SAP repository\nNo SAP system selected", message(HostFixture.window("SAP-Channel")));
		entries.setSelectedItem(destination);
		// Each "*" matches anything, so all three rows come back, written as type/extension.
		assertEquals("ZINV01/ ZORD01/ZORDX ZORD01/", rows(page2, page3, "*", "*", "*"));
		// Without a wildcard, "ZORD" must equal the whole type field, so no row matches.
		assertEquals("", rows(page2, page3, "ZORD", "*", "*"));
		// An empty enhancement pattern and release "7*" still return both ZORD01 rows.
		assertEquals("ZORD01/ZORDX ZORD01/", rows(page2, page3, "ZORD*", "", "7*"));
		// "Z*" on the enhancement leaves only the ZORDX row, and a single match comes back already
		// selected.
		assertEquals("ZORD01/ZORDX(selected)", rows(page2, page3, "*", "Z*", "*"));
	}

	@Test
	public void typeSchemaEmitterWritesNestedSegments() throws Exception {
		// The JCo destination is looked up by the qualified name of the destination registered in
		// setUp.
		JCoDestination d = JCoDestinationManager.getDestination(destination.getQualifiedName().toString());
		JCoFunction function = d.getRepository().getFunction("IDOCTYPE_READ_COMPLETE");
		function.getImportParameterList().setValue("PI_IDOCTYP", "ZORD01");
		function.getImportParameterList().setValue("PI_CIMTYP", "ZORDX");
		function.execute(d);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TypeIdocSchemaEmitter("urn:test:idoc", out).emitMessage(function, false);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element schema = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()))
				.getDocumentElement();
		assertEquals("http://www.w3.org/2001/XMLSchema", schema.getNamespaceURI());
		assertEquals("urn:test:idoc", schema.getAttribute("targetNamespace"));
		assertEquals(" IDOC[ IDOC[ EDI_DC40[ DOCNUM[]] Z2HDR001[ ORDNO[ 10] Z2POS001[ MATNR[ 18] @SEGMENT[ 1]]"
				+ " @SEGMENT[ 1]] Z2EXT001[ ZNOTE[ 40] @SEGMENT[ 1]]]]", xsd(schema));
		// newSchema throws if the emitted document is not a valid XML Schema, so reaching the end
		// passes the test.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new DOMSource(schema));
	}

	/**
	 * Types the patterns into page 2's fields in the order type, enhancement, release, then runs
	 * onActivate with invokeAndWait so the table is filled before it is read; the result looks
	 * like "ZORD01/ZORDX ZORD01/".
	 */
	private static String rows(IdocWizardPage2 page2, IdocWizardPage3 page3, String... patterns) throws Exception {
		String[] labels = { "Idoctype", "Enhancement", "Release" };
		for (int i = 0; i < labels.length; i++) {
			((JTextField) HostFixture.labelled((Container) page2.getPanelComponent(), labels[i])).setText(patterns[i]);
		}
		SwingUtilities.invokeAndWait(page3::onActivate);
		JTable table = (JTable) ((JScrollPane) page3.getPanelComponent()).getViewport().getView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < table.getRowCount(); i++) {
			s.append(i > 0 ? " " : "").append(table.getValueAt(i, 0)).append('/').append(table.getValueAt(i, 2))
					.append(table.isRowSelected(i) ? "(selected)" : "");
		}
		return s.toString();
	}

	private static String tree(XMLElementDef e) {
		StringBuilder s = new StringBuilder(e.getSimpleName()).append(' ').append(e.getMinOccurs()).append("..")
				.append(e.getMaxOccurs());
		if (e.isSimple()) {
			s.append(" len ").append(e.getContentType().getMaxLength());
		}
		for (XMLElementDef.Attribute a : e.getAttributes()) {
			s.append(" @").append(a.getName().getLocalPart()).append(a.isOptional() ? "?" : "")
					.append(a.isFixed() ? "=" : ":").append(a.getDefaultValue());
		}
		if (e.getOrchestraAppInfo("SegmentType") != null) {
			s.append(" <").append(e.getOrchestraAppInfo("SegmentType")).append('>');
		}
		if (e.getAnnotation() != null) {
			s.append(" '").append(e.getAnnotation().getDocumentation()).append('\'');
		}
		for (int i = 0; i < e.getChildDefCount(); i++) {
			s.append(i == 0 ? " [" : ", ").append(tree((XMLElementDef) e.getChildDefs().get(i)));
		}
		return s.append(e.getChildDefCount() > 0 ? "]" : "").toString();
	}

	private static String xsd(Element e) {
		StringBuilder s = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element c = (Element) n;
				if (c.getLocalName().equals("element") || c.getLocalName().equals("attribute")) {
					s.append(c.getLocalName().equals("attribute") ? " @" : " ").append(c.getAttribute("name")).append('[')
							.append(xsd(c)).append(']');
				} else if (c.getLocalName().equals("maxLength")) {
					s.append(' ').append(c.getAttribute("value"));
				} else {
					s.append(xsd(c));
				}
			}
		}
		return s.toString();
	}

	/**
	 * Reads the option pane's message on the event thread, clicks OK and waits until the dialog is
	 * hidden, so a following window lookup cannot find it again.
	 */
	private static String message(Window dialog) throws Exception {
		String text = HostSwing.onEventThread(() -> String.valueOf(HostFixture.find(dialog, JOptionPane.class, null).getMessage()));
		HostFixture.click(dialog, "OK");
		HostFixture.waitUntil(() -> !dialog.isShowing());
		return text;
	}
}
