// Stand-in for the SAP Java Connector API: told of errors in a JCo server
package com.sap.conn.jco.server;

public interface JCoServerExceptionListener {

	void serverExceptionOccurred(JCoServer server, String serverName, JCoServerContextInfo contextInfo,
			Exception exception);
}
