// Stand-in for the SAP Java Connector API: an RFC server registered at an SAP gateway
package com.sap.conn.jco.server;

public interface JCoServer {

	void setTIDHandler(JCoServerTIDHandler handler);

	void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);

	void addServerExceptionListener(JCoServerExceptionListener listener);

	/** Registers at the gateway (state ALIVE); while the gateway can't be reached it keeps trying (STARTED). */
	void start();

	JCoServerState getState();

	/** Unregisters (state STOPPED). */
	void stop();

	/** Stops and frees the server; JCoServerFactory then makes a new one. */
	void release();
}
