// Stand-in for the host platform: object configured from the platform configuration
package emds.epi.decl.server.baseservices;

public interface ConfigurableObject {
	void loadConfiguration(ConfigurationElement configuration) throws Exception;
}
