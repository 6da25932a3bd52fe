// Stand-in for the SAP Java Connector API: context of a call that SAP makes on a JCo server
package com.sap.conn.jco.server;

/**
 * This stub has only the transaction accessors; the JCo interface also has session methods such as
 * setStateful.
 */
public interface JCoServerContext extends JCoServerContextInfo {

	/** True for a transactional (tRFC/qRFC) call. */
	boolean isInTransaction();

	/** TID of a transactional call, else null. */
	String getTID();
}
