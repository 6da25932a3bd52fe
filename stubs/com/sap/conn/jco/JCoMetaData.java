// Stand-in for the SAP Java Connector API: field metadata of a record or parameter list
package com.sap.conn.jco;

public interface JCoMetaData {

	int getFieldCount();

	String getName(int index);

	boolean isStructure(int index);

	boolean isTable(int index);

	boolean isNestedType1Structure(int index);

	/** Type name, e.g. "CHAR". */
	String getTypeAsString(int index);

	/** Type code: 0 CHAR, 1 DATE, 2 BCD, 3 TIME, 4 BYTE, 6 NUM, 7 FLOAT, 8 INT, 9 INT2, 10 INT1, 17 STRUCTURE, 23 DECF16, 24 DECF34, 29 STRING, 30 XSTRING, 99 TABLE. */
	int getType(int index);

	/** Structure type or table row type of the field, null for a simple field. */
	JCoRecordMetaData getRecordMetaData(int index);

	boolean hasField(String name);
}
