// Stand-in for the SAP Java Connector API: hands out JCo servers by name
package com.sap.conn.jco.server;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

/**
 * Keeps one ServerImpl per name, built on first request from the provider's properties; missing
 * properties or a blank required key throw JCoException, and released drops the cached entry.
 */
public final class JCoServerFactory {

	private static final Map<String, ServerImpl> servers = new ConcurrentHashMap<String, ServerImpl>();

	private JCoServerFactory() {
	}

	/** The server of that name (until released), configured by the registered ServerDataProvider. */
	public static synchronized JCoServer getServer(String serverName) throws JCoException {
		ServerImpl server = servers.get(serverName);
		if (server != null) {
			return server;
		}
		Properties properties = Environment.getServerProperties(serverName);
		if (properties == null) {
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Server " + serverName + " does not exist");
		}
		String[] required = { "jco.server.gwhost", "jco.server.gwserv", "jco.server.progid",
				"jco.server.repository_destination" };
		for (String key : required) {
			if (properties.getProperty(key, "").trim().length() == 0) {
				throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Server " + serverName + " has no " + key);
			}
		}
		String repository = properties.getProperty("jco.server.repository_destination").trim();
		server = new ServerImpl(serverName, properties,
				JCoDestinationManager.getDestination(repository).getRepository());
		servers.put(serverName, server);
		return server;
	}

	static void released(ServerImpl server) {
		servers.remove(server.name, server);
	}
}
