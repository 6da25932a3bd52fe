// Stand-in for the host platform: the landscape directory (entries and their connection factories)
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public interface LandscapeDirectory {
	/** the factory of the entry designated by the reference (resolved by qualified name) */
	<T> T getConnectionFactory(Reference<? extends EnvironmentEntry> reference, Class<T> type) throws EpiBaseException;

	void registerChangeListener(String scenarioId, LandscapeChangeListener listener) throws EpiBaseException;
}
