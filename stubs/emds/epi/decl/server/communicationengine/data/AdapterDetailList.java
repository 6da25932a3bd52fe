// Stand-in for the host platform: detail values of a channel state, by category and name
package emds.epi.decl.server.communicationengine.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdapterDetailList {
	private final Map<String, Map<String, Object>> data = new LinkedHashMap<String, Map<String, Object>>();

	public void addAdapterDetail(String category, String name, Object value) {
		Map<String, Object> details = data.get(category);
		if (details == null) {
			details = new LinkedHashMap<String, Object>();
			data.put(category, details);
		}
		details.put(name, value);
	}

	/** category -> (name -> value), in the order added */
	public Map<String, Map<String, Object>> getData() {
		return data;
	}
}
