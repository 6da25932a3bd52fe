// Stand-in for the host platform: environment settings held in memory
package emds.host;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;

import java.util.HashMap;
import java.util.Map;

public class HostEnvironmentSettings implements EnvironmentSettingsService {
	private final Map<String, String> parameters = new HashMap<String, String>();

	/** sets a setting; null removes it */
	public synchronized void setParameter(String name, String value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	public synchronized String getParameterValueWithDefault(String name, String defaultValue) {
		String v = parameters.get(name);
		return v != null ? v : defaultValue;
	}
}
