// Stand-in for the host platform: registry of the platform services by name
package emds.epi.decl.server.baseservices;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {
	private static final Map<String, Object> SERVICES = new HashMap<String, Object>();

	public static synchronized void registerService(String name, Object instance) {
		SERVICES.put(name, instance);
	}

	/** the instance registered under name, or null when none is */
	public static synchronized <T> T getServiceInstance(String name, Class<T> type) {
		return type.cast(SERVICES.get(name));
	}

	public static synchronized void clear() {
		SERVICES.clear();
	}
}
