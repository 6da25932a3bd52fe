// Stand-in for the host platform: landscape directory held in memory
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.impl.landscapedirectory.BaseConnectionFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Entries by qualified name, a connection factory per entry (made from the class registered for
 * the entry's class), support providers told of every change, change listeners per scenario.
 */
public class HostLandscapeDirectory implements LandscapeDirectory {
	private final Map<Class<?>, Class<? extends ConnectionFactory>> factoryClasses = new HashMap<Class<?>, Class<? extends ConnectionFactory>>();
	private final Map<QName, EnvironmentEntry> entries = new LinkedHashMap<QName, EnvironmentEntry>();
	private final Map<QName, ConnectionFactory> factories = new HashMap<QName, ConnectionFactory>();
	private final List<LandscapeSupportProvider> providers = new ArrayList<LandscapeSupportProvider>();
	private final Map<String, Set<LandscapeChangeListener>> listeners = new HashMap<String, Set<LandscapeChangeListener>>();

	/**
	 * the factory class for entries of entryClass (and its subclasses); made by its (EnvironmentEntry)
	 * constructor. Entries of other classes get a factory that only holds the entry.
	 */
	public synchronized void registerConnectionFactory(Class<? extends EnvironmentEntry> entryClass,
			Class<? extends ConnectionFactory> factoryClass) {
		factoryClasses.put(entryClass, factoryClass);
	}

	/** registers and initializes the provider */
	public void registerSupportProvider(LandscapeSupportProvider provider) throws EpiBaseException {
		provider.initialize();
		synchronized (this) {
			providers.add(provider);
		}
	}

	/** releases all support providers (host shutdown) */
	public void release() {
		for (LandscapeSupportProvider p : providersCopy()) {
			p.release();
		}
		synchronized (this) {
			providers.clear();
		}
	}

	public void addEntry(EnvironmentEntry entry) throws EpiBaseException {
		synchronized (this) {
			if (entries.containsKey(entry.getQualifiedName())) {
				throw new ConfigurationException("Landscape entry " + entry.getQualifiedName() + " exists already");
			}
			entries.put(entry.getQualifiedName(), entry);
			factories.remove(entry.getQualifiedName());
		}
		for (LandscapeSupportProvider p : providersCopy()) {
			p.onNewEntry(entry);
		}
	}

	/** replaces the entry with the same qualified name; tells providers and interested listeners */
	public void changeEntry(EnvironmentEntry entry) throws EpiBaseException {
		List<LandscapeChangeListener> interested = new ArrayList<LandscapeChangeListener>();
		synchronized (this) {
			if (!entries.containsKey(entry.getQualifiedName())) {
				throw new ConfigurationException("No landscape entry " + entry.getQualifiedName());
			}
			entries.put(entry.getQualifiedName(), entry);
			factories.remove(entry.getQualifiedName());
			Set<LandscapeChangeListener> ls = listeners.get(entry.getProcessScenarioID());
			if (ls != null) {
				interested.addAll(ls);
			}
		}
		for (LandscapeSupportProvider p : providersCopy()) {
			p.onChangeEntry(entry);
		}
		for (LandscapeChangeListener l : interested) {
			if (l.isInteresting(entry.getReference())) {
				l.onEnvironmentEntryChanged(entry);
			}
		}
	}

	public void deleteEntry(EnvironmentEntry entry) throws EpiBaseException {
		synchronized (this) {
			if (entries.remove(entry.getQualifiedName()) == null) {
				throw new ConfigurationException("No landscape entry " + entry.getQualifiedName());
			}
			factories.remove(entry.getQualifiedName());
		}
		for (LandscapeSupportProvider p : providersCopy()) {
			p.onDeleteEntry(entry);
		}
	}

	/** the entry designated by the reference, or null */
	public synchronized EnvironmentEntry getEntry(Reference<?> reference) {
		return reference == null ? null : entries.get(reference.getQualifiedName());
	}

	public <T> T getConnectionFactory(Reference<? extends EnvironmentEntry> reference, Class<T> type)
			throws EpiBaseException {
		if (reference == null) {
			throw new ConfigurationException("No landscape entry given");
		}
		ConnectionFactory factory;
		synchronized (this) {
			QName name = reference.getQualifiedName();
			EnvironmentEntry entry = entries.get(name);
			if (entry == null) {
				throw new ConfigurationException("No landscape entry " + name);
			}
			factory = factories.get(name);
			if (factory == null) {
				factory = newFactory(entry);
				factories.put(name, factory);
			}
		}
		if (!type.isInstance(factory)) {
			throw new ConfigurationException("The connection factory of " + reference.getQualifiedName() + " is a "
					+ factory.getClass().getName() + ", not a " + type.getName());
		}
		return type.cast(factory);
	}

	public synchronized void registerChangeListener(String scenarioId, LandscapeChangeListener listener) {
		Set<LandscapeChangeListener> ls = listeners.get(scenarioId);
		if (ls == null) {
			ls = new LinkedHashSet<LandscapeChangeListener>();
			listeners.put(scenarioId, ls);
		}
		ls.add(listener);
	}

	private ConnectionFactory newFactory(EnvironmentEntry entry) throws EpiBaseException {
		Class<? extends ConnectionFactory> fc = null;
		for (Class<?> c = entry.getClass(); c != null && fc == null; c = c.getSuperclass()) {
			fc = factoryClasses.get(c);
		}
		if (fc == null) {
			return new PlainConnectionFactory(entry);
		}
		try {
			return fc.getConstructor(EnvironmentEntry.class).newInstance(entry);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof EpiBaseException) {
				throw (EpiBaseException) e.getCause();
			}
			throw new ConfigurationException("Cannot create " + fc.getName() + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create " + fc.getName() + ": " + e, e);
		}
	}

	private synchronized List<LandscapeSupportProvider> providersCopy() {
		return new ArrayList<LandscapeSupportProvider>(providers);
	}

	/** factory of entries without a registered factory class: holds the entry, has no connection test */
	private static class PlainConnectionFactory extends BaseConnectionFactory {
		PlainConnectionFactory(EnvironmentEntry entry) {
			super(entry);
		}

		@Override
		public void testEntry() throws EpiBaseException {
			throw new ConfigurationException("No connection test for entries of type " + environmentEntry.getClass().getName());
		}
	}
}
