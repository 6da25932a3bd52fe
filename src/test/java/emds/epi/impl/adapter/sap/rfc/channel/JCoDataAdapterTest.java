/*
 * Checks how the data adapters copy values between JCo functions and XML messages, using the
 * repository of the SAP system started from /sap-outbound.xml. JCoDynamicDataAdapter maps values
 * by the function's own parameter metadata in namespace urn:emds:rfc. JCoCheckedDataAdapter is
 * given request and response element trees generated by RfcSchemaEmitter and maps only the
 * elements those trees define. The tests cover type conversions, table rows, changing parameters
 * and the XML layout that store writes.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.impl.adapter.sap.LandscapeDestinationDataProvider;
import emds.epi.impl.adapter.sap.RfcSchemaEmitter;
import emds.host.HostFixture;
import emds.host.HostMessages;
import emds.mapping.type.RootElementDef;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoDestinationManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JCoDataAdapterTest {

	private HostFixture host;
	private JCoRepository repository;

	@Before
	public void setUp() throws Exception {
		host = new HostFixture();
		host.startSap("/sap-outbound.xml");
		String name = host.clientDestination("SAPOUT", "sapout", "71", "secret").getQualifiedName().toString();
		host.provider(new LandscapeDestinationDataProvider());
		repository = JCoDestinationManager.getDestination(name).getRepository();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void dynamicAdapterLoadsTypedStructuresTablesAndChangingValues() throws Exception {
		JCoFunction f = repository.getFunction("STFC_STRUCTURE");
		// One row is appended before loading, yet two rows remain after the two XML rows are
		// loaded, so load replaces existing table rows instead of adding to them.
		f.getTableParameterList().getTable("RFCTABLE").appendRow();
		// The XML below holds an empty RFCDATA1 element; the value set here still reads "kept"
		// afterwards, so an empty element leaves the field unchanged.
		f.getImportParameterList().getStructure("IMPORTSTRUCT").setValue("RFCDATA1", "kept");
		// Conversions checked below: "AQID" becomes the bytes 1, 2, 3, "12.50" keeps its two
		// decimal places, and the time and date strings become date values.
		new JCoDynamicDataAdapter(false).load(f, HostMessages.parse("<STFC_STRUCTURE xmlns='urn:emds:rfc'>"
				+ "<IMPORTSTRUCT><RFCFLOAT>1.5</RFCFLOAT><RFCINT4>-3</RFCINT4><RFCHEX3>AQID</RFCHEX3><RFCDEC>12.50</RFCDEC>"
				+ "<RFCTIME>13:45:10</RFCTIME><RFCDATE>2024-03-05</RFCDATE><RFCDATA1></RFCDATA1></IMPORTSTRUCT>"
				+ "<tables><RFCTABLE><RFCINT4>1</RFCINT4></RFCTABLE><RFCTABLE><RFCINT4>2</RFCINT4></RFCTABLE></tables>"
				+ "</STFC_STRUCTURE>"));
		JCoStructure s = f.getImportParameterList().getStructure("IMPORTSTRUCT");
		assertEquals(1.5, (Double) s.getValue("RFCFLOAT"), 0);
		assertEquals(-3, s.getInt("RFCINT4"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) s.getValue("RFCHEX3"));
		assertEquals(new BigDecimal("12.50"), s.getValue("RFCDEC"));
		assertEquals("13:45:10", new SimpleDateFormat("HH:mm:ss").format(s.getValue("RFCTIME")));
		assertEquals("2024-03-05", new SimpleDateFormat("yyyy-MM-dd").format(s.getValue("RFCDATE")));
		assertEquals("kept", s.getString("RFCDATA1"));
		JCoTable table = f.getTableParameterList().getTable("RFCTABLE");
		assertEquals(2, table.getNumRows());
		table.setRow(1);
		assertEquals(2, table.getInt("RFCINT4"));

		JCoFunction change = repository.getFunction("Z_CHANGE");
		// IN lands in the import list and COUNTER in the changing list, so parameters are found by
		// name across both lists.
		new JCoDynamicDataAdapter(false).load(change, HostMessages.parse("<Z_CHANGE xmlns='urn:emds:rfc'>"
				+ "<IN>x</IN><COUNTER>41</COUNTER></Z_CHANGE>"));
		assertEquals("x", change.getImportParameterList().getString("IN"));
		assertEquals(41, change.getChangingParameterList().getInt("COUNTER"));
	}

	@Test
	public void dynamicAdapterStoresExportsChangingAndTablesAsXml() throws Exception {
		JCoFunction change = repository.getFunction("Z_CHANGE");
		change.getExportParameterList().setValue("OUT", "12");
		change.getChangingParameterList().setValue("COUNTER", 42);
		change.getChangingParameterList().setValue("NOTE", null);
		// The export OUT set to "12" comes back as 0012, null NOTE becomes an empty element, and
		// the import IN is not written at all.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Z_CHANGE xmlns=\"urn:emds:rfc\">\n  <OUT>0012</OUT>\n"
				+ "  <COUNTER>42</COUNTER>\n  <NOTE/>\n</Z_CHANGE>\n",
				HostMessages.print(new JCoDynamicDataAdapter(false).store(change, false)));

		JCoFunction f = repository.getFunction("STFC_STRUCTURE");
		JCoTable table = f.getTableParameterList().getTable("RFCTABLE");
		table.appendRow();
		table.setValue("RFCDATE", new SimpleDateFormat("yyyy-MM-dd").parse("2024-12-31"));
		table.setValue("RFCHEX3", new byte[] { 1, 2, 3 });
		String xml = HostMessages.print(new JCoDynamicDataAdapter(false).store(f, false));
		// Unset fields are written with their defaults, such as 0.0, 0 and 0.00, and the table
		// rows sit inside a tables element.
		assertTrue(xml, xml.contains("<tables>\n    <RFCTABLE>\n      <RFCFLOAT>0.0</RFCFLOAT>\n      <RFCINT4>0</RFCINT4>\n"
				+ "      <RFCHEX3>AQID</RFCHEX3>\n      <RFCDEC>0.00</RFCDEC>\n      <RFCDATE>2024-12-31</RFCDATE>\n"
				+ "      <RFCDATA1/>\n    </RFCTABLE>\n  </tables>"));
		assertFalse(xml, xml.contains("RFCTIME"));
	}

	@Test
	public void checkedAdapterMapsOnlyDefinedElements() throws Exception {
		JCoFunction f = repository.getFunction("STFC_STRUCTURE");
		// The first tree describes the request (true) and the second the response (false).
		JCoCheckedDataAdapter adapter = new JCoCheckedDataAdapter(false, tree("STFC_STRUCTURE", true),
				tree("STFC_STRUCTURE", false));
		// UNKNOWN is not in the request tree and RESPTEXT is not an import field, and neither
		// stops the load; only the defined fields and the table row are set.
		adapter.load(f, HostMessages.parse("<STFC_STRUCTURE xmlns='urn:test'><IMPORTSTRUCT><RFCDEC>3.25</RFCDEC>"
				+ "<RFCDATE>2024-03-05</RFCDATE><UNKNOWN>1</UNKNOWN></IMPORTSTRUCT><RESPTEXT>no import</RESPTEXT>"
				+ "<tables><RFCTABLE><RFCINT4>5</RFCINT4></RFCTABLE></tables></STFC_STRUCTURE>"));
		JCoStructure s = f.getImportParameterList().getStructure("IMPORTSTRUCT");
		assertEquals(new BigDecimal("3.25"), s.getValue("RFCDEC"));
		assertEquals("2024-03-05", new SimpleDateFormat("yyyy-MM-dd").format(s.getValue("RFCDATE")));
		assertEquals(1, f.getTableParameterList().getTable("RFCTABLE").getNumRows());
		assertEquals(5, f.getTableParameterList().getTable("RFCTABLE").getInt("RFCINT4"));

		JCoParameterList out = f.getExportParameterList();
		out.getStructure("ECHOSTRUCT").setValue("RFCDATA1", "echo");
		out.setValue("RESPTEXT", "done");
		f.getTableParameterList().getTable("RFCTABLE").clear();
		// Only the fields defined in the response tree appear in ECHOSTRUCT, and the cleared table
		// still yields an empty tables element.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<STFC_STRUCTURE xmlns=\"urn:test\">\n  <ECHOSTRUCT>\n"
				+ "    <RFCFLOAT>0.0</RFCFLOAT>\n    <RFCINT4>0</RFCINT4>\n    <RFCDEC>0.00</RFCDEC>\n"
				+ "    <RFCDATA1>echo</RFCDATA1>\n  </ECHOSTRUCT>\n  <RESPTEXT>done</RESPTEXT>\n  <tables/>\n"
				+ "</STFC_STRUCTURE>\n", HostMessages.print(adapter.store(f, false)));

		JCoFunction change = repository.getFunction("Z_CHANGE");
		JCoCheckedDataAdapter changing = new JCoCheckedDataAdapter(false, tree("Z_CHANGE", true), tree("Z_CHANGE", false));
		changing.load(change, HostMessages.parse("<Z_CHANGE xmlns='urn:test'><COUNTER>7</COUNTER></Z_CHANGE>"));
		assertEquals(7, change.getChangingParameterList().getInt("COUNTER"));
		change.getChangingParameterList().setValue("NOTE", "n");
		String xml = HostMessages.print(changing.store(change, false));
		// The response holds OUT with its default 0000 next to the changing values.
		assertTrue(xml, xml.contains("<OUT>0000</OUT>\n  <COUNTER>7</COUNTER>\n  <NOTE>n</NOTE>"));
		try {
			// An adapter built for Z_CHANGE rejects an STFC_STRUCTURE function with a
			// TechnicalException whose cause names invalid_rfc_function.
			changing.load(f, HostMessages.parse("<STFC_STRUCTURE xmlns='urn:test'/>"));
			fail();
		} catch (TechnicalException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("invalid_rfc_function"));
		}
	}

	/**
	 * Emits the function template's schema into memory, builds a MessageType from it and returns
	 * its content tree; request selects the request or the response shape.
	 */
	private RootElementDef tree(String function, boolean request) throws Exception {
		ByteArrayOutputStream xsd = new ByteArrayOutputStream();
		new RfcSchemaEmitter("urn:test", xsd).emitMessage(repository.getFunctionTemplate(function), request);
		MessageType type = host.scenario.create(MessageType.class);
		type.initFromXMLSchemaDocument(xsd.toByteArray());
		return type.getContentTree(host.scenario);
	}
}
