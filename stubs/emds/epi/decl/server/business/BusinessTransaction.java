// Stand-in for the host platform: record of business transactions (TIDs) per namespace
package emds.epi.decl.server.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

public interface BusinessTransaction {
	/** true if the TID is recorded in the namespace */
	boolean isExisting(Reference<?> namespace, String tid) throws EpiBaseException;

	/** CREATED when the TID is seen for the first time (it is recorded then), otherwise EXISTING */
	TransactionState checkBusinessTransaction(Reference<?> namespace, String tid) throws EpiBaseException;

	/** forgets the TID */
	void undoBusinesTransaction(Reference<?> namespace, String tid) throws EpiBaseException;
}
