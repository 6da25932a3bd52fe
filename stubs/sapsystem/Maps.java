// Stand-in SAP system: copies JCo records to and from maps (structures as maps, tables as lists of maps)
package sapsystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

public final class Maps {

	private Maps() {
	}

	/** The values of a record (for a table: of its current row); empty for null. */
	public static Map<String, Object> of(JCoRecord record) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (record == null) {
			return result;
		}
		JCoFieldIterator it = record.getFieldIterator();
		while (it.hasNextField()) {
			JCoField field = it.nextField();
			if (field.isStructure()) {
				result.put(field.getName(), of(field.getStructure()));
			} else if (field.isTable()) {
				result.put(field.getName(), rows(field.getTable()));
			} else {
				result.put(field.getName(), field.getValue());
			}
		}
		return result;
	}

	/** All rows of a table. */
	public static List<Map<String, Object>> rows(JCoTable table) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			rows.add(of(table));
		}
		return rows;
	}

	/** Sets the entries whose names are fields of the record (tables: rows replaced); others are ignored. */
	@SuppressWarnings("unchecked")
	public static void fill(JCoRecord record, Map<String, ?> values) {
		if (record == null || values == null) {
			return;
		}
		JCoMetaData md = record.getMetaData();
		for (int i = 0; i < md.getFieldCount(); i++) {
			String name = md.getName(i);
			if (!values.containsKey(name)) {
				continue;
			}
			Object value = values.get(name);
			if (md.isStructure(i)) {
				fill(record.getStructure(name), (Map<String, ?>) value);
			} else if (md.isTable(i)) {
				JCoTable table = record.getTable(name);
				table.clear();
				if (value != null) {
					for (Object row : (List<?>) value) {
						table.appendRow();
						fill(table, (Map<String, ?>) row);
					}
				}
			} else {
				record.setValue(name, value);
			}
		}
	}
}
