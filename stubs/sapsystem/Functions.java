// Stand-in SAP system: the function modules it runs (computed from its data, and business functions)
package sapsystem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

/** Functions without code here run as empty function modules: their results keep the values sent. */
final class Functions {

	private Functions() {
	}

	static void run(SapSystem system, Session session, JCoFunction f) throws AbapException {
		String name = f.getName();
		JCoParameterList in = f.getImportParameterList();
		JCoParameterList out = f.getExportParameterList();
		if (name.equals("STFC_CONNECTION")) {
			put(out, "ECHOTEXT", text(in, "REQUTEXT"));
			put(out, "RESPTEXT", system.describe(session));
		} else if (name.equals("STFC_STRUCTURE")) {
			Map<String, Object> values = Maps.of(in.getStructure("IMPORTSTRUCT"));
			Maps.fill(out.getStructure("ECHOSTRUCT"), values);
			JCoTable table = table(f, "RFCTABLE");
			addRow(table, values);
			put(out, "RESPTEXT", system.describe(session) + ", RFCTABLE has " + table.getNumRows() + " rows");
		} else if (name.equals("RFC_FUNCTION_SEARCH")) {
			functionSearch(system, f);
		} else if (name.equals("IDOCTYPES_LIST_WITH_MESSAGES")) {
			String release = text(in, "PI_RELEASE");
			JCoTable table = table(f, "PT_MESSAGES");
			table.clear();
			for (IdocType t : system.idocTypes) {
				if (release.length() > 0 && t.release.compareTo(release) > 0) {
					continue;
				}
				List<String> messageTypes = t.messageTypes.isEmpty() ? Collections.singletonList("") : t.messageTypes;
				for (String messageType : messageTypes) {
					addRow(table, row("IDOCTYP", t.name, "DESCRP", t.text, "CIMTYP", t.extension, "MESTYP", messageType,
							"RELEASED", t.release));
				}
			}
		} else if (name.equals("IDOCTYPE_READ_COMPLETE")) {
			IdocType t = idocType(system, text(in, "PI_IDOCTYP"), text(in, "PI_CIMTYP"), text(in, "PI_RELEASE"));
			if (index(out, "PE_HEADER") >= 0) {
				Maps.fill(out.getStructure("PE_HEADER"), row("IDOCTYP", t.name, "CIMTYP", t.extension, "DESCRP", t.text,
						"RELEASED", t.release));
			}
			fill(table(f, "PT_SEGMENTS"), t.segments);
			fill(table(f, "PT_FIELDS"), t.fields);
		} else if (name.equals("IDOC_RECORD_READ")) {
			fill(table(f, "DC_FIELDS"), system.controlRecord);
		} else if (name.equals("BAPI_TRANSACTION_COMMIT")) {
			// WAIT only changes the message text in this stub, and the commit runs at once either
			// way; in SAP, WAIT set to "X" makes BAPI_TRANSACTION_COMMIT wait until the update
			// task has finished.
			boolean wait = text(in, "WAIT").equals("X");
			bapiReturn(f, "S", session.commit() + " change(s) committed" + (wait ? ", update finished" : ""));
		} else if (name.equals("BAPI_TRANSACTION_ROLLBACK")) {
			bapiReturn(f, "S", session.rollback() + " change(s) rolled back");
		} else if (name.equals("Z_BAPI_ORDER_CREATE")) {
			orderCreate(system, session, f);
		} else if (name.equals("Z_BAPI_ORDER_GET")) {
			String number = text(in, "ORDER_NUMBER");
			if (number.matches("\\d{1,10}")) {
				number = String.format("%010d", Long.parseLong(number));
			}
			Map<String, Object> order = system.getOrder(number);
			if (order == null) {
				bapiReturn(f, "E", "Order " + number + " does not exist");
				return;
			}
			Maps.fill(out, order);
			Maps.fill(f.getTableParameterList(), order);
			put(out, "ORDER_NUMBER", number);
			bapiReturn(f, "S", "Order " + number + " read");
		}
	}

	/** FUNCNAME, GROUPNAME and LANGUAGE are patterns with '*'; the hits go to table FUNCTIONS. */
	private static void functionSearch(SapSystem system, JCoFunction f) throws AbapException {
		JCoParameterList in = f.getImportParameterList();
		if (text(in, "FUNCNAME").length() == 0) {
			throw new AbapException("NOTHING_SPECIFIED", "No function name pattern given");
		}
		Pattern name = pattern(text(in, "FUNCNAME"));
		Pattern group = pattern(text(in, "GROUPNAME"));
		Pattern language = pattern(text(in, "LANGUAGE"));
		boolean languageInstalled = false;
		for (String l : system.languages) {
			languageInstalled |= language.matcher(l).matches() || language.matcher(l.substring(0, 1)).matches();
		}
		// When no function matches, the FUNCTIONS table is simply left empty in this stub; the SAP
		// function module RFC_FUNCTION_SEARCH raises the exception NO_FUNCTION_FOUND instead.
		JCoTable table = table(f, "FUNCTIONS");
		table.clear();
		for (FunctionDef def : system.functions.values()) {
			if (languageInstalled && name.matcher(def.getName()).matches() && group.matcher(def.getGroup()).matches()) {
				addRow(table, row("FUNCNAME", def.getName(), "GROUPNAME", def.getGroup(), "STEXT", def.getText()));
			}
		}
	}

	private static IdocType idocType(SapSystem system, String name, String extension, String release)
			throws AbapException {
		for (IdocType t : system.idocTypes) {
			if (t.name.equalsIgnoreCase(name) && t.extension.equalsIgnoreCase(extension)) {
				if (release.length() > 0 && t.release.compareTo(release) > 0) {
					throw new AbapException("OBJECT_UNKNOWN", "IDoc type " + name + " is not released in " + release);
				}
				return t;
			}
		}
		throw new AbapException("OBJECT_UNKNOWN", "IDoc type " + name
				+ (extension.length() > 0 ? " with extension " + extension : "") + " is unknown");
	}

	/** Checks the required fields, then keeps the order in the session's unit of work (durable by commit). */
	private static void orderCreate(SapSystem system, Session session, JCoFunction f) {
		FunctionDef def = system.getFunction(f.getName());
		String missing = missing(def.getImports(), f.getImportParameterList(), null);
		if (missing == null) {
			missing = missing(def.getTables(), f.getTableParameterList(), null);
		}
		if (missing != null) {
			bapiReturn(f, "E", missing);
			return;
		}
		String number = system.nextOrderNumber();
		Map<String, Object> order = new LinkedHashMap<String, Object>(Maps.of(f.getImportParameterList()));
		order.putAll(Maps.of(f.getTableParameterList()));
		order.remove("RETURN");
		session.addOrder(number, order);
		put(f.getExportParameterList(), "ORDER_NUMBER", number);
		bapiReturn(f, "S", "Order " + number + " created");
	}

	/** Text of the first required field that has its initial value, or null. */
	private static String missing(List<FieldDef> defs, JCoRecord record, String owner) {
		if (record == null) {
			return null;
		}
		for (FieldDef d : defs) {
			String where = owner == null ? d.getName() : owner + "-" + d.getName();
			String result = null;
			if (d.isStructure()) {
				result = missing(d.getFields(), record.getStructure(d.getName()), where);
			} else if (d.isTable()) {
				JCoTable table = record.getTable(d.getName());
				for (int i = 0; i < table.getNumRows() && result == null; i++) {
					table.setRow(i);
					result = missing(d.getFields(), table, where + "[" + (i + 1) + "]");
				}
			} else if (d.isRequired() && isInitial(d, record.getValue(d.getName()))) {
				result = "Required field " + where + " is empty";
			}
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private static boolean isInitial(FieldDef d, Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return d.getType() == 6 ? s.matches("0*") : s.length() == 0;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).signum() == 0;
		}
		if (value instanceof byte[]) {
			for (byte b : (byte[]) value) {
				if (b != 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/** BAPI message: export structure RETURN, else a row of table RETURN. */
	private static void bapiReturn(JCoFunction f, String type, String message) {
		Map<String, Object> ret = row("TYPE", type, "MESSAGE", message);
		JCoParameterList out = f.getExportParameterList();
		JCoParameterList tables = f.getTableParameterList();
		int i = index(out, "RETURN");
		if (i >= 0 && out.getMetaData().isStructure(i)) {
			Maps.fill(out.getStructure("RETURN"), ret);
		} else if (index(tables, "RETURN") >= 0) {
			addRow(tables.getTable("RETURN"), ret);
		}
	}

	private static int index(JCoRecord record, String name) {
		if (record == null) {
			return -1;
		}
		JCoMetaData md = record.getMetaData();
		for (int i = 0; i < md.getFieldCount(); i++) {
			if (md.getName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(JCoRecord record, String name) {
		return index(record, name) < 0 ? "" : record.getString(name).trim();
	}

	private static void put(JCoRecord record, String name, Object value) {
		if (index(record, name) >= 0) {
			record.setValue(name, value);
		}
	}

	private static JCoTable table(JCoFunction f, String name) {
		if (index(f.getTableParameterList(), name) < 0) {
			throw new IllegalStateException("the definition of " + f.getName() + " has no table parameter " + name);
		}
		return f.getTableParameterList().getTable(name);
	}

	private static void addRow(JCoTable table, Map<String, ?> values) {
		table.appendRow();
		Maps.fill(table, values);
	}

	private static void fill(JCoTable table, List<Map<String, Object>> rows) {
		table.clear();
		for (Map<String, Object> r : rows) {
			addRow(table, r);
		}
	}

	static Map<String, Object> row(Object... namesAndValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return row;
	}

	/** '*' matches any text; empty matches anything; case is ignored. */
	private static Pattern pattern(String wildcard) {
		if (wildcard.length() == 0) {
			wildcard = "*";
		}
		List<String> parts = new ArrayList<String>();
		for (String part : wildcard.split("\\*", -1)) {
			parts.add(Pattern.quote(part));
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			regex.append(i > 0 ? ".*" : "").append(parts.get(i));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}
}
