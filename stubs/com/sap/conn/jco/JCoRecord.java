// Stand-in for the SAP Java Connector API: a record of typed fields (for a table: its current row)
package com.sap.conn.jco;

public interface JCoRecord {

	/** For a table the row metadata. */
	JCoMetaData getMetaData();

	int getFieldCount();

	/** Converts the value to the field's type; null sets the initial value. */
	void setValue(String name, Object value);

	Object getValue(String name);

	/** The text of the field without trailing blanks, never null. */
	String getString(String name);

	int getInt(String name);

	long getLong(String name);

	JCoTable getTable(String name);

	JCoStructure getStructure(String name);

	/** Live fields in metadata order. */
	JCoFieldIterator getFieldIterator();
}
