// Stand-in for the host platform: the host's services on one scenario, registered under their service names
package emds.host;

import emds.epi.decl.server.baseservices.ServiceRegistry;

public class HostServices {
	public final HostScenario scenario;
	public final HostPersistenceService persistence = new HostPersistenceService();
	public final HostLandscapeDirectory landscape = new HostLandscapeDirectory();
	public final HostEnvironmentSettings settings = new HostEnvironmentSettings();
	public final HostProcessEngine processEngine = new HostProcessEngine();
	public final HostAdapterFramework adapterFramework = new HostAdapterFramework();
	public final HostBusinessTransaction businessTransaction = new HostBusinessTransaction();

	/** replaces whatever services were registered before */
	public HostServices(String scenarioId) {
		scenario = new HostScenario(scenarioId);
		persistence.addScenario(scenario);
		ServiceRegistry.clear();
		ServiceRegistry.registerService("PersistenceService", persistence);
		ServiceRegistry.registerService("LandscapeDirectory", landscape);
		ServiceRegistry.registerService("EnvironmentSettingsService", settings);
		ServiceRegistry.registerService("MessageStore", new HostMessageStore());
		ServiceRegistry.registerService("ProcessEngine", processEngine);
		ServiceRegistry.registerService("CommunicationEngine", adapterFramework);
		ServiceRegistry.registerService("BusinessTransaction", businessTransaction);
	}
}
