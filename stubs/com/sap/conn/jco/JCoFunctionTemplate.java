// Stand-in for the SAP Java Connector API: metadata of a function module
package com.sap.conn.jco;

public interface JCoFunctionTemplate {

	String getName();

	/** The lists are null when the function has no such parameters. */
	JCoListMetaData getImportParameterList();

	JCoListMetaData getExportParameterList();

	JCoListMetaData getChangingParameterList();

	JCoListMetaData getTableParameterList();
}
