// Stand-in for the SAP Java Connector API: metadata of a parameter list, structure or table row
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sapsystem.FieldDef;

final class MetaDataImpl implements JCoListMetaData, JCoRecordMetaData {

	private final String name;
	private final List<FieldDef> fields;
	private final MetaDataImpl[] records;
	private final Map<String, Integer> index = new HashMap<String, Integer>();

	MetaDataImpl(String name, List<FieldDef> fields) {
		this.name = name;
		this.fields = fields;
		this.records = new MetaDataImpl[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			FieldDef f = fields.get(i);
			index.put(f.getName(), Integer.valueOf(i));
			if (f.getFields() != null) {
				records[i] = new MetaDataImpl(f.getRecordName(), f.getFields());
			}
		}
	}

	/** Record type name, or "" for a parameter list. */
	String getName() {
		return name;
	}

	FieldDef field(int i) {
		return fields.get(i);
	}

	int indexOf(String fieldName) {
		Integer i = index.get(fieldName);
		return i == null ? -1 : i.intValue();
	}

	public int getFieldCount() {
		return fields.size();
	}

	public String getName(int i) {
		return fields.get(i).getName();
	}

	public boolean isStructure(int i) {
		return fields.get(i).isStructure();
	}

	public boolean isTable(int i) {
		return fields.get(i).isTable();
	}

	/**
	 * Always false in this stub, whereas JCo answers from the field's metadata and can report true
	 * for a structure nested inside another structure.
	 */
	public boolean isNestedType1Structure(int i) {
		return false;
	}

	public String getTypeAsString(int i) {
		return FieldDef.typeName(fields.get(i).getType());
	}

	public int getType(int i) {
		return fields.get(i).getType();
	}

	public JCoRecordMetaData getRecordMetaData(int i) {
		return records[i];
	}

	MetaDataImpl record(int i) {
		return records[i];
	}

	public boolean hasField(String fieldName) {
		return index.containsKey(fieldName);
	}

	@Override
	public String toString() {
		return name.length() > 0 ? name : "parameter list";
	}
}
