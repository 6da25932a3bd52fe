/*
 * Emits the XML schema for one side of an RFC function, reads it back into a MessageType content
 * tree and compares that tree with a compact text form. The tree helper is also used by
 * RfcImportHandlerTest.
 */
package emds.epi.impl.adapter.sap;

import static org.junit.Assert.assertEquals;

import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoDestinationManager;

import emds.epi.decl.modell.MessageType;
import emds.epi.graph.runtime.LandscapeDestinationDataProvider;
import emds.host.HostFixture;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RfcSchemaEmitterTest {

	/** NAME:type for a value, NAME(children) otherwise; [min..max] unless [0..1], '*' = unbounded */
	public static String tree(XMLElementDef e) {
		StringBuilder s = new StringBuilder(e.getSimpleName());
		if (e.isSimple()) {
			s.append(':').append(e.getValueType().getLocalName());
		}
		// A negative maximum means unbounded: min 0 and max -1 give [0..*], min 1 and max 1 give
		// [1..1], and [0..1] is left out.
		String occurs = "[" + e.getMinOccurs() + ".." + (e.getMaxOccurs() < 0 ? "*" : e.getMaxOccurs()) + "]";
		s.append(occurs.equals("[0..1]") ? "" : occurs);
		if (!e.isSimple()) {
			s.append('(');
			for (BaseContentDef c : e.getChildDefs()) {
				// A space goes before every child except the first, which is found by identity
				// against the first child def.
				s.append(c == e.getChildDefs().get(0) ? "" : " ").append(tree((XMLElementDef) c));
			}
			s.append(')');
		}
		return s.toString();
	}

	/**
	 * The flag goes to emitMessage and picks the side: below, false yields ORDER, HISTORY and
	 * BLOB, and true yields BLOB alone.
	 */
	private static XMLElementDef read(JCoRepository repository, String function, boolean request) throws Exception {
		ByteArrayOutputStream xsd = new ByteArrayOutputStream();
		new RfcSchemaEmitter("urn:test", xsd).emitMessage(repository.getFunctionTemplate(function), request);
		MessageType type = new MessageType("S1", 99);
		type.initFromXMLSchemaDocument(xsd.toByteArray());
		// No scenario is passed, so the tree comes only from the parsed schema.
		return type.getContentTree(null);
	}

	@Test
	public void schemaOfEachParameterKindReadsBackAsTree() throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.startSap("/rfc-import.xml");
			host.provider(new LandscapeDestinationDataProvider());
			JCoRepository repository = JCoDestinationManager.getDestination(
					host.clientDestination("RFI", "saprfi", "31", "secret").getQualifiedName().toString()).getRepository();

			assertEquals("Z_RFC_NESTED[1..1](ORDER(SHIPTO(CITY:string SINCE:date))"
					+ " HISTORY[0..*](CITY:string SINCE:date) BLOB:base64Binary)",
					tree(read(repository, "Z_RFC_NESTED", false)));
			assertEquals("Z_RFC_NESTED[1..1](BLOB:base64Binary)", tree(read(repository, "Z_RFC_NESTED", true)));
			// The slashes of /ZNS/RFC_EMPTY become _- in the element name, and a function with
			// nothing on that side gives an empty child list.
			assertEquals("_-ZNS_-RFC_EMPTY[1..1]()", tree(read(repository, "/ZNS/RFC_EMPTY", true)));
		}
	}
}
