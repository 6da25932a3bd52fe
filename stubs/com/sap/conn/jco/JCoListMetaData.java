// Stand-in for the SAP Java Connector API: metadata of a parameter list
package com.sap.conn.jco;

public interface JCoListMetaData extends JCoMetaData {
}
