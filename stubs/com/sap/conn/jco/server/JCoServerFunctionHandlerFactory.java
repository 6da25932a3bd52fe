// Stand-in for the SAP Java Connector API: chooses the handler for a server call
package com.sap.conn.jco.server;

public interface JCoServerFunctionHandlerFactory {

	/** The handler for the function, null if there is none. */
	JCoServerFunctionHandler getCallHandler(JCoServerContext serverContext, String functionName);
}
