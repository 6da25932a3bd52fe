// Stand-in for the SAP Java Connector API: a parameter list of a function
package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {

	JCoParameterFieldIterator getParameterFieldIterator();
}
