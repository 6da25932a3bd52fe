// Stand-in for the host platform: persistence service over the scenarios held in memory
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;

import java.util.LinkedHashMap;
import java.util.Map;

public class HostPersistenceService implements PersistenceService {
	private final Map<String, HostScenario> scenarios = new LinkedHashMap<String, HostScenario>();

	public synchronized void addScenario(HostScenario scenario) {
		scenarios.put(scenario.getIdentifier(), scenario);
	}

	/** the scenario with that id, or null */
	public synchronized HostScenario getScenario(String scenarioId) {
		return scenarios.get(scenarioId);
	}

	public ProcessScenarioReader getProcessScenarioReader(String scenarioId) throws EpiBaseException {
		HostScenario s = getScenario(scenarioId);
		if (s == null) {
			throw new ConfigurationException("Unknown process scenario " + scenarioId);
		}
		return s;
	}

	/** loads elements of type from the scenario named by the reference */
	public <T> PersistenceProvider<T> getPersistenceProvider(final Class<T> type) {
		return new PersistenceProvider<T>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public T loadElementByID(Reference<T> reference) throws EpiBaseException {
				if (reference == null) {
					throw new ConfigurationException("No reference given");
				}
				HostScenario s = (HostScenario) getProcessScenarioReader(reference.getProcessScenarioID());
				ScenarioElement e = s.load((Reference) reference);
				if (!type.isInstance(e)) {
					throw new ConfigurationException("No " + type.getSimpleName() + " " + reference.getQualifiedName());
				}
				return type.cast(e);
			}
		};
	}
}
