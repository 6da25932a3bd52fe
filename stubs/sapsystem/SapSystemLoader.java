// Stand-in SAP system: reads the XML data file of a system
package sapsystem;

/*
 * Data file format (element and attribute names; "?" = optional):
 *
 * <sapsystem sid ashost sysnr mshost group gwhost gwserv languages?="EN DE">
 *   <user client name password/>                          logon users (names ignore case)
 *   <structure name> <field .../>* </structure>             record types (structures, table rows)
 *   <function name group? text?>                           function modules, parameters in order:
 *     <import|export|changing|table .../>*                 same attributes as <field>
 *   </function>
 *   <idoctype name extension? release? text? messages?="ORDERS ORDCHG">
 *     <segment type def? text? mandatory?="true" max?="1"   nested segments: PARPNO = parent's NR;
 *         groupmandatory? groupmax?>                        a segment with children is a group
 *       <field name length text?/>*                         parent (PARFLG X, GRP_MUSTFL/GRP_OCCMAX
 *       <segment .../>*                                     = group*, by default its own values)
 *     </segment>
 *   </idoctype>
 *   <controlrecord name="EDI_DC40"> <field name length text?/>* </controlrecord>
 * </sapsystem>
 *
 * <field name type?="CHAR" length? decimals? structure? default? required?="true">
 *   type: CHAR DATE BCD TIME BYTE NUM FLOAT INT INT2 INT1 DECF16 DECF34 STRING XSTRING; with
 *   structure="T" the field is a structure of type T (a table of rows T for <table> or type="TABLE").
 *   default: initial value of a new function's parameter; required: checked by Z_BAPI_ORDER_CREATE.
 */

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SapSystemLoader {

	private static final String[] SETTINGS = { "sid", "ashost", "sysnr", "mshost", "group", "gwhost", "gwserv" };

	private final Map<String, Element> structures = new LinkedHashMap<String, Element>();

	private SapSystemLoader() {
	}

	static SapSystem load(InputStream in) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			if (!root.getTagName().equals("sapsystem")) {
				throw new IllegalArgumentException("root element must be <sapsystem>");
			}
			return new SapSystemLoader().system(root);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad SAP system data: " + e.getMessage(), e);
		}
	}

	private SapSystem system(Element root) {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for (String key : SETTINGS) {
			settings.put(key, required(root, key));
		}
		String languages = root.hasAttribute("languages") ? root.getAttribute("languages") : "EN DE";
		List<String[]> users = new ArrayList<String[]>();
		for (Element u : children(root, "user")) {
			users.add(new String[] { required(u, "client"), required(u, "name"), u.getAttribute("password") });
		}
		for (Element s : children(root, "structure")) {
			structures.put(required(s, "name"), s);
		}
		Map<String, FunctionDef> functions = new LinkedHashMap<String, FunctionDef>();
		for (Element f : children(root, "function")) {
			String name = required(f, "name").toUpperCase();
			functions.put(name, new FunctionDef(name, f.getAttribute("group"), f.getAttribute("text"), params(f, "import"),
					params(f, "export"), params(f, "changing"), params(f, "table")));
		}
		List<IdocType> idocTypes = new ArrayList<IdocType>();
		for (Element t : children(root, "idoctype")) {
			IdocType type = new IdocType(required(t, "name").toUpperCase(), t.getAttribute("extension").toUpperCase(),
					t.getAttribute("release"), t.getAttribute("text"), words(t.getAttribute("messages")));
			segments(t, "0000", 1, type, new int[1]);
			idocTypes.add(type);
		}
		List<Map<String, Object>> controlRecord = new ArrayList<Map<String, Object>>();
		for (Element c : children(root, "controlrecord")) {
			for (Element f : children(c, "field")) {
				controlRecord.add(Functions.row("RECORD", required(c, "name"), "FIELDNAME", required(f, "name"), "DESCRP",
						f.getAttribute("text"), "EXTLEN", number(f, "length")));
			}
		}
		return new SapSystem(settings, words(languages.toUpperCase()), users, functions, idocTypes, controlRecord);
	}

	private List<FieldDef> params(Element function, String kind) {
		List<FieldDef> result = new ArrayList<FieldDef>();
		for (Element p : children(function, kind)) {
			result.add(field(p, kind.equals("table"), new HashSet<String>()));
		}
		return result;
	}

	private FieldDef field(Element e, boolean table, Set<String> enclosing) {
		String name = required(e, "name");
		String record = e.getAttribute("structure");
		String typeName = e.getAttribute("type");
		int type;
		List<FieldDef> fields = null;
		if (record.length() > 0) {
			type = table || typeName.equalsIgnoreCase("TABLE") ? FieldDef.TABLE : FieldDef.STRUCTURE;
			Element s = structures.get(record);
			if (s == null) {
				throw new IllegalArgumentException("unknown structure " + record + " of " + name);
			}
			if (!enclosing.add(record)) {
				throw new IllegalArgumentException("structure " + record + " contains itself");
			}
			fields = new ArrayList<FieldDef>();
			for (Element f : children(s, "field")) {
				fields.add(field(f, false, enclosing));
			}
			enclosing.remove(record);
		} else {
			type = FieldDef.typeCode(typeName.length() == 0 ? "CHAR" : typeName);
			if (table || type < 0 || type == FieldDef.STRUCTURE || type == FieldDef.TABLE) {
				throw new IllegalArgumentException(name + ": a simple type or a structure is needed, not '" + typeName + "'");
			}
		}
		return new FieldDef(name, type, Integer.parseInt(number(e, "length")), Integer.parseInt(number(e, "decimals")),
				e.hasAttribute("default") ? e.getAttribute("default") : null, "true".equals(e.getAttribute("required")),
				record.length() > 0 ? record : null, fields);
	}

	/** Rows of PT_SEGMENTS and PT_FIELDS; segments numbered in document order. */
	private void segments(Element parent, String parentNumber, int level, IdocType type, int[] counter) {
		for (Element s : children(parent, "segment")) {
			String number = String.format("%04d", ++counter[0]);
			String segmentType = required(s, "type").toUpperCase();
			boolean groupParent = !children(s, "segment").isEmpty();
			String mandatory = "true".equals(s.getAttribute("mandatory")) ? "X" : "";
			String max = s.hasAttribute("max") ? s.getAttribute("max") : "1";
			String groupMandatory = !s.hasAttribute("groupmandatory") ? mandatory
					: "true".equals(s.getAttribute("groupmandatory")) ? "X" : "";
			String groupMax = s.hasAttribute("groupmax") ? s.getAttribute("groupmax") : max;
			type.segments.add(Functions.row("NR", number, "SEGMENTTYP", segmentType, "SEGMENTDEF",
					s.hasAttribute("def") ? s.getAttribute("def") : segmentType, "PARPNO", parentNumber, "PARFLG",
					groupParent ? "X" : "", "MUSTFL", mandatory, "OCCMAX", max, "HLEVEL", String.format("%02d", level),
					"DESCRP", s.getAttribute("text"), "GRP_MUSTFL", groupParent ? groupMandatory : "",
					"GRP_OCCMAX", groupParent ? groupMax : "0"));
			for (Element f : children(s, "field")) {
				type.fields.add(Functions.row("SEGMENTTYP", segmentType, "FIELDNAME", required(f, "name"), "DESCRP",
						f.getAttribute("text"), "EXTLEN", number(f, "length")));
			}
			segments(s, number, level + 1, type, counter);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String required(Element e, String attribute) {
		String value = e.getAttribute(attribute).trim();
		if (value.length() == 0) {
			throw new IllegalArgumentException("<" + e.getTagName() + "> needs attribute " + attribute);
		}
		return value;
	}

	private static String number(Element e, String attribute) {
		String value = e.getAttribute(attribute).trim();
		return value.length() == 0 ? "0" : String.valueOf(Integer.parseInt(value));
	}

	private static List<String> words(String text) {
		return text.trim().length() == 0 ? new ArrayList<String>() : Arrays.asList(text.trim().split("[\\s,]+"));
	}
}
