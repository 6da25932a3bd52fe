// Stand-in for the SAP Java Connector API: registry of the destination, server and session providers
package com.sap.conn.jco.ext;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Environment {

	// The latest registered provider answers; unregistering it makes the one before answer again.
	private static final List<DestinationDataProvider> destinationProviders = new CopyOnWriteArrayList<DestinationDataProvider>();
	private static final List<ServerDataProvider> serverProviders = new CopyOnWriteArrayList<ServerDataProvider>();
	// Properties are cached only for providers that report changes.
	private static final Map<String, Properties> destinationCache = new ConcurrentHashMap<String, Properties>();
	private static final Map<String, Properties> serverCache = new ConcurrentHashMap<String, Properties>();
	private static volatile SessionReferenceProvider sessionProvider;

	private Environment() {
	}

	/**
	 * This stub stacks a second destination provider, while the real JCo throws
	 * IllegalStateException if one is already registered.
	 */
	public static void registerDestinationDataProvider(DestinationDataProvider provider) {
		destinationProviders.remove(provider);
		destinationProviders.add(provider);
		destinationCache.clear();
		if (provider.supportsEvents()) {
			provider.setDestinationDataEventListener(new DestinationDataEventListener() {
				public void updated(String destinationName) {
					destinationCache.remove(destinationName);
				}

				public void deleted(String destinationName) {
					destinationCache.remove(destinationName);
				}
			});
		}
	}

	public static void unregisterDestinationDataProvider(DestinationDataProvider provider) {
		destinationProviders.remove(provider);
		destinationCache.clear();
	}

	public static boolean isDestinationDataProviderRegistered() {
		return !destinationProviders.isEmpty();
	}

	public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
		sessionProvider = provider;
	}

	/**
	 * Server providers stack here too; the real JCo throws IllegalStateException if one is already
	 * registered.
	 */
	public static void registerServerDataProvider(ServerDataProvider provider) {
		serverProviders.remove(provider);
		serverProviders.add(provider);
		serverCache.clear();
		if (provider.supportsEvents()) {
			provider.setServerDataEventListener(new ServerDataEventListener() {
				public void updated(String serverName) {
					serverCache.remove(serverName);
				}

				public void deleted(String serverName) {
					serverCache.remove(serverName);
				}
			});
		}
	}

	public static void unregisterServerDataProvider(ServerDataProvider provider) {
		serverProviders.remove(provider);
		serverCache.clear();
	}

	/** Stand-in internal (used by JCoDestinationManager): properties of a destination, null if unknown. */
	public static Properties getDestinationProperties(String name) {
		Properties cached = destinationCache.get(name);
		if (cached != null) {
			return cached;
		}
		DestinationDataProvider provider = last(destinationProviders);
		Properties result = provider == null ? null : provider.getDestinationProperties(name);
		if (result != null && provider.supportsEvents()) {
			destinationCache.put(name, result);
		}
		return result;
	}

	/** Stand-in internal (used by JCoServerFactory): properties of a server, null if unknown. */
	public static Properties getServerProperties(String name) {
		Properties cached = serverCache.get(name);
		if (cached != null) {
			return cached;
		}
		ServerDataProvider provider = last(serverProviders);
		Properties result = provider == null ? null : provider.getServerProperties(name);
		if (result != null && provider.supportsEvents()) {
			serverCache.put(name, result);
		}
		return result;
	}

	/** Stand-in internal (used by JCoContext): the registered session reference provider or null. */
	public static SessionReferenceProvider getSessionReferenceProvider() {
		return sessionProvider;
	}

	private static <T> T last(List<T> list) {
		Object[] all = list.toArray();
		@SuppressWarnings("unchecked")
		T result = all.length == 0 ? null : (T) all[all.length - 1];
		return result;
	}
}
