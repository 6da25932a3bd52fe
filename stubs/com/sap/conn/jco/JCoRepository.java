// Stand-in for the SAP Java Connector API: function repository of a destination
package com.sap.conn.jco;

public interface JCoRepository {

	/** A new function with initial parameters, null if the system has no such function. */
	JCoFunction getFunction(String name) throws JCoException;

	JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException;

	/** Forgets the cached metadata. */
	void clear();
}
