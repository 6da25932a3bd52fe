// Stand-in for the host platform: state of a business transaction
package emds.epi.decl.server.business;

public enum TransactionState {
	/** first seen now */
	CREATED,
	/** recorded before */
	EXISTING
}
