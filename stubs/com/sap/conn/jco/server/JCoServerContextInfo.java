// Stand-in for the SAP Java Connector API: information about a server call
package com.sap.conn.jco.server;

public interface JCoServerContextInfo {
}
