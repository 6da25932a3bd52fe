// Stand-in for the host platform: a process scenario held in memory
package emds.host;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** Elements keyed by qualified name, in creation order. */
public class HostScenario implements ProcessScenario {
	private final String identifier;
	private final Map<QName, ScenarioElement> elements = new LinkedHashMap<QName, ScenarioElement>();
	private final Map<QName, ScenarioElementInfo> infos = new HashMap<QName, ScenarioElementInfo>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private long nextId = 1;

	public HostScenario(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	/** new element made by its (String scenarioId, long id) constructor; a new channel gets onCreation */
	public <T extends ScenarioElement> T create(Class<T> type) throws EpiBaseException {
		T element;
		try {
			Constructor<T> c = type.getConstructor(String.class, long.class);
			synchronized (this) {
				element = c.newInstance(identifier, nextId++);
				elements.put(element.getQualifiedName(), element);
			}
		} catch (InvocationTargetException e) {
			throw new ConfigurationException("Cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create " + type.getName() + ": " + e, e);
		}
		if (element instanceof Channel) {
			((Channel) element).onCreation(this);
		}
		return element;
	}

	/** adds the element or replaces the one with the same qualified name */
	public synchronized void store(ScenarioElement element) throws EpiBaseException {
		if (!identifier.equals(element.getProcessScenarioID())) {
			throw new ConfigurationException("Element " + element.getQualifiedName() + " belongs to another scenario");
		}
		elements.put(element.getQualifiedName(), element);
		nextId = Math.max(nextId, element.getId() + 1);
	}

	/** removes the element (and its info); true if it was there */
	public synchronized boolean remove(Reference<?> reference) {
		infos.remove(reference.getQualifiedName());
		return elements.remove(reference.getQualifiedName()) != null;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends ScenarioElement> T load(Reference<T> reference) {
		if (reference == null) {
			return null;
		}
		ScenarioElement e = elements.get(reference.getQualifiedName());
		if (e == null) {
			for (Group g : groups.values()) {
				if (g.getQualifiedName().equals(reference.getQualifiedName())) {
					e = g;
				}
			}
		}
		return (T) e;
	}

	public synchronized <T extends ScenarioElement> List<T> getElements(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (ScenarioElement e : elements.values()) {
			if (type.isInstance(e)) {
				result.add(type.cast(e));
			}
		}
		return result;
	}

	/** the group of that type (made on first use) */
	public synchronized ScenarioElement getBaseGroup(String groupType, Class<?> elementClass) {
		Group g = groups.get(groupType);
		if (g == null) {
			g = new Group(identifier, nextId++, groupType);
			groups.put(groupType, g);
		}
		return g;
	}

	public synchronized ScenarioElementInfo getElementInfo(Reference<?> reference) throws EpiBaseException {
		QName name = reference.getQualifiedName();
		if (!elements.containsKey(name)) {
			throw new ConfigurationException("No element " + name + " in scenario " + identifier);
		}
		ScenarioElementInfo info = infos.get(name);
		if (info == null) {
			info = new ScenarioElementInfo();
			infos.put(name, info);
		}
		return info;
	}

	@Override
	public String toString() {
		return identifier;
	}

	/** base group of one kind of elements (e.g. "MessageType") */
	public static class Group extends ScenarioElement {
		private static final long serialVersionUID = 1L;

		Group(String scenarioId, long id, String groupType) {
			super(scenarioId, id);
			setName(groupType);
		}
	}
}
