// Stand-in for the SAP Java Connector API: handles the calls of a function on a JCo server
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

public interface JCoServerFunctionHandler {

	/** Reads the import values and sets the export values; an AbapException goes back to SAP. */
	void handleRequest(JCoServerContext serverContext, JCoFunction function) throws AbapException;
}
