// Stand-in for the SAP Java Connector API: metadata of a structure or table row
package com.sap.conn.jco;

public interface JCoRecordMetaData extends JCoMetaData {
}
