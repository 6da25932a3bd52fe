// Stand-in for the host platform: maps references into a target scenario
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ReferenceTranslator {
	<T> Reference<T> translateReference(Reference<T> reference) throws EpiBaseException;
}
