// Stand-in SAP system: definition of a parameter or record field (name, JCo type, length, decimals, record type)
package sapsystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FieldDef {

	public static final int STRUCTURE = 17;
	public static final int TABLE = 99;

	private static final Map<String, Integer> TYPES = new LinkedHashMap<String, Integer>();
	static {
		String[] names = { "CHAR", "DATE", "BCD", "TIME", "BYTE", "NUM", "FLOAT", "INT", "INT2", "INT1", "STRUCTURE",
				"DECF16", "DECF34", "STRING", "XSTRING", "TABLE" };
		int[] codes = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, STRUCTURE, 23, 24, 29, 30, TABLE };
		for (int i = 0; i < names.length; i++) {
			TYPES.put(names[i], codes[i]);
		}
	}

	private final String name;
	private final int type;
	private final int length;
	private final int decimals;
	private final String defaultValue;
	private final boolean required;
	private final String recordName;
	private final List<FieldDef> fields;

	FieldDef(String name, int type, int length, int decimals, String defaultValue, boolean required, String recordName,
			List<FieldDef> fields) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.decimals = decimals;
		this.defaultValue = defaultValue;
		this.required = required;
		this.recordName = recordName;
		this.fields = fields == null ? null : Collections.unmodifiableList(fields);
	}

	/** Type code of a type name (e.g. "CHAR" gives 0), -1 if unknown. */
	public static int typeCode(String typeName) {
		Integer code = TYPES.get(typeName.toUpperCase());
		return code == null ? -1 : code.intValue();
	}

	/** Type name of a type code. */
	public static String typeName(int code) {
		for (Map.Entry<String, Integer> e : TYPES.entrySet()) {
			if (e.getValue().intValue() == code) {
				return e.getKey();
			}
		}
		return "UNKNOWN";
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/** Characters or bytes; 0 = no limit. */
	public int getLength() {
		return length;
	}

	public int getDecimals() {
		return decimals;
	}

	/** Default value as text, null for the initial value. */
	public String getDefaultValue() {
		return defaultValue;
	}

	/** Business functions reject an initial value (e.g. Z_BAPI_ORDER_CREATE). */
	public boolean isRequired() {
		return required;
	}

	public boolean isStructure() {
		return type == STRUCTURE;
	}

	public boolean isTable() {
		return type == TABLE;
	}

	/** Name of the structure type or table row type, null for simple fields. */
	public String getRecordName() {
		return recordName;
	}

	/** Fields of the structure or table row, null for simple fields. */
	public List<FieldDef> getFields() {
		return fields;
	}
}
