// Stand-in for the host platform: access to the stored scenarios
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface PersistenceService {
	ProcessScenarioReader getProcessScenarioReader(String scenarioId) throws EpiBaseException;

	<T> PersistenceProvider<T> getPersistenceProvider(Class<T> type) throws EpiBaseException;
}
