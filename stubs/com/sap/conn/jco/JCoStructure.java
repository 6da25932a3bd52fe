// Stand-in for the SAP Java Connector API: a structure
package com.sap.conn.jco;

public interface JCoStructure extends JCoRecord {
}
