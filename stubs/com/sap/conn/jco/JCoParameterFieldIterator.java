// Stand-in for the SAP Java Connector API: iterator over the parameters of a parameter list
package com.sap.conn.jco;

public interface JCoParameterFieldIterator extends JCoFieldIterator {
}
