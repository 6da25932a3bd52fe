// Stand-in for the SAP Java Connector API: life cycle state of a JCo server
package com.sap.conn.jco.server;

public enum JCoServerState {
	/** started, not yet registered at the gateway */
	STARTED,
	/** registered, takes calls */
	ALIVE,
	STOPPING,
	STOPPED
}
