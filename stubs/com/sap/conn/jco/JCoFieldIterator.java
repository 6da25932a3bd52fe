// Stand-in for the SAP Java Connector API: iterator over the fields of a record
package com.sap.conn.jco;

public interface JCoFieldIterator {

	boolean hasNextField();

	JCoField nextField();

	/** Back to the first field. */
	void reset();
}
