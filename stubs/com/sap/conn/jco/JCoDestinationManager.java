// Stand-in for the SAP Java Connector API: hands out client destinations by name
package com.sap.conn.jco;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.ext.Environment;

public final class JCoDestinationManager {

	// Kept while the provider gives the same properties, so the repository (and its cache) stays.
	private static final Map<String, DestinationImpl> destinations = new ConcurrentHashMap<String, DestinationImpl>();

	private JCoDestinationManager() {
	}

	/** Asks the registered DestinationDataProvider; unknown name: JCO_ERROR_RESOURCE. */
	public static JCoDestination getDestination(String name) throws JCoException {
		if (!Environment.isDestinationDataProviderRegistered()) {
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + name
					+ " does not exist: no destination data provider is registered");
		}
		Properties properties = Environment.getDestinationProperties(name);
		if (properties == null) {
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + name + " does not exist");
		}
		DestinationImpl destination = destinations.get(name);
		if (destination == null || !destination.properties.equals(properties)) {
			destination = new DestinationImpl(name, (Properties) properties.clone());
			destinations.put(name, destination);
		}
		return destination;
	}
}
