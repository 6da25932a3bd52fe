// Stand-in for the SAP Java Connector API: one field of a record
package com.sap.conn.jco;

public interface JCoField {

	String getName();

	boolean isStructure();

	boolean isTable();

	JCoStructure getStructure();

	JCoTable getTable();

	int getType();

	Object getValue();

	void setValue(Object value);
}
