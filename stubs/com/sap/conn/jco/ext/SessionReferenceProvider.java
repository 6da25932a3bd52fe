// Stand-in for the SAP Java Connector API: tells JCo the session of the current caller
package com.sap.conn.jco.ext;

public interface SessionReferenceProvider {

	JCoSessionReference getCurrentSessionReference(String scopeType);

	boolean isSessionAlive(String sessionId);
}
