// Stand-in for the host platform: loads stored elements of one kind
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

public interface PersistenceProvider<T> {
	T loadElementByID(Reference<T> reference) throws EpiBaseException;
}
