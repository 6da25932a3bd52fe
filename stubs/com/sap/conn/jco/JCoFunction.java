// Stand-in for the SAP Java Connector API: a function module call with its parameters
package com.sap.conn.jco;

public interface JCoFunction {

	String getName();

	/** The parameter lists are null when the function has no such parameters. */
	JCoParameterList getImportParameterList();

	JCoParameterList getExportParameterList();

	JCoParameterList getChangingParameterList();

	JCoParameterList getTableParameterList();

	/** Synchronous RFC. */
	void execute(JCoDestination destination) throws JCoException;

	/** Transactional RFC: runs at most once per TID. */
	void execute(JCoDestination destination, String tid) throws JCoException;

	/** Queued RFC: transactional and in order per queue. */
	void execute(JCoDestination destination, String tid, String queueName) throws JCoException;
}
