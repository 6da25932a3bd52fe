// Stand-in for the SAP Java Connector API: a caller session that stateful JCo contexts belong to
package com.sap.conn.jco.ext;

public interface JCoSessionReference {

	String getID();

	/** Called by JCoContext.begin. */
	void contextStarted();

	/** Called by JCoContext.end. */
	void contextFinished();
}
