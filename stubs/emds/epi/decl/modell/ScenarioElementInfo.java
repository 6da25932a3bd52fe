// Stand-in for the host platform: additional properties of a scenario element
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScenarioElementInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
