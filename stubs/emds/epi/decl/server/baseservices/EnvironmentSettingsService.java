// Stand-in for the host platform: environment settings of the installation
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

public interface EnvironmentSettingsService {
	/** the setting's value, or defaultValue when unset */
	String getParameterValueWithDefault(String name, String defaultValue) throws EpiBaseException;
}
