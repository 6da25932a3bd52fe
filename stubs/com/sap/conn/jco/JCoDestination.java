// Stand-in for the SAP Java Connector API: a client destination (connection to an SAP system)
package com.sap.conn.jco;

public interface JCoDestination {

	JCoRepository getRepository() throws JCoException;

	/** Connects and logs on; fails with a JCoException. */
	void ping() throws JCoException;

	String createTID() throws JCoException;

	void confirmTID(String tid) throws JCoException;
}
