// Stand-in for the SAP Java Connector API: a table with rows and a row cursor
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {

	int getNumRows();

	/** Moves the cursor (0-based); the record accessors act on that row. */
	void setRow(int row);

	/** Adds an initial row at the end and makes it current. */
	void appendRow();

	/** Deletes all rows. */
	void clear();
}
