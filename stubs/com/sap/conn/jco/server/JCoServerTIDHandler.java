// Stand-in for the SAP Java Connector API: takes part in transactional calls on a JCo server
package com.sap.conn.jco.server;

public interface JCoServerTIDHandler {

	/** True: run the call; false: it ran already. */
	boolean checkTID(JCoServerContext serverContext, String transactionIdentifier);

	void commit(JCoServerContext serverContext, String transactionIdentifier);

	void rollback(JCoServerContext serverContext, String transactionIdentifier);

	void confirmTID(JCoServerContext serverContext, String transactionIdentifier);
}
