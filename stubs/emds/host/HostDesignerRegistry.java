// Stand-in for the host platform: what the designer knows of the plug-ins (handlers, editors, validators)
package emds.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.base.standard.CommandHandler;
import emds.epi.graph.dialogs.EntryPanelDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Filled by host code; lookups by element class also find registrations of a superclass. */
public class HostDesignerRegistry {
	private final List<CommandHandler> commandHandlers = new ArrayList<CommandHandler>();
	private final List<LandscapeSupportProvider> supportProviders = new ArrayList<LandscapeSupportProvider>();
	private final Map<Class<?>, Class<? extends EntryPanelDescriptor>> entryPanels = new HashMap<Class<?>, Class<? extends EntryPanelDescriptor>>();
	private final Map<Class<?>, EnvironmentEntryValidator> entryValidators = new HashMap<Class<?>, EnvironmentEntryValidator>();
	private final Map<Class<?>, Class<? extends ConnectionFactory>> connectionFactories = new HashMap<Class<?>, Class<? extends ConnectionFactory>>();
	private final Map<Class<?>, Class<? extends FormChannelEditor>> channelEditors = new HashMap<Class<?>, Class<? extends FormChannelEditor>>();
	private final Map<Class<?>, ChannelValidator> channelValidators = new HashMap<Class<?>, ChannelValidator>();

	public void addCommandHandler(CommandHandler handler) {
		commandHandlers.add(handler);
	}

	/** told of the test entry before a connection test, and of entries changed in the dialog */
	public void addSupportProvider(LandscapeSupportProvider provider) {
		supportProviders.add(provider);
	}

	/** validator and connection factory may be null */
	public void registerEntry(Class<? extends EnvironmentEntry> entryClass, Class<? extends EntryPanelDescriptor> panel,
			EnvironmentEntryValidator validator, Class<? extends ConnectionFactory> connectionFactory) {
		entryPanels.put(entryClass, panel);
		entryValidators.put(entryClass, validator);
		connectionFactories.put(entryClass, connectionFactory);
	}

	/** validator may be null */
	public void registerChannel(Class<? extends Channel> channelClass, Class<? extends FormChannelEditor> editor,
			ChannelValidator validator) {
		channelEditors.put(channelClass, editor);
		channelValidators.put(channelClass, validator);
	}

	public List<CommandHandler> getCommandHandlers() {
		return new ArrayList<CommandHandler>(commandHandlers);
	}

	public List<LandscapeSupportProvider> getSupportProviders() {
		return new ArrayList<LandscapeSupportProvider>(supportProviders);
	}

	/** a fresh panel for the entry's class, or null */
	public EntryPanelDescriptor newEntryPanel(Class<?> entryClass) {
		return instantiate(find(entryPanels, entryClass));
	}

	public EnvironmentEntryValidator getEntryValidator(Class<?> entryClass) {
		return find(entryValidators, entryClass);
	}

	/** a fresh editor for the channel's class, or null */
	public FormChannelEditor newChannelEditor(Class<?> channelClass) {
		return instantiate(find(channelEditors, channelClass));
	}

	public ChannelValidator getChannelValidator(Class<?> channelClass) {
		return find(channelValidators, channelClass);
	}

	/** the factory for the entry, made by its (EnvironmentEntry) constructor, or null */
	public ConnectionFactory newConnectionFactory(EnvironmentEntry entry) throws EpiBaseException {
		Class<? extends ConnectionFactory> factoryClass = find(connectionFactories, entry.getClass());
		if (factoryClass == null) {
			return null;
		}
		try {
			return factoryClass.getConstructor(EnvironmentEntry.class).newInstance(entry);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof EpiBaseException) {
				throw (EpiBaseException) e.getCause();
			}
			throw new IllegalStateException("Cannot create " + factoryClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + factoryClass.getName(), e);
		}
	}

	private static <V> V find(Map<Class<?>, V> map, Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (map.get(c) != null) {
				return map.get(c);
			}
		}
		return null;
	}

	private static <T> T instantiate(Class<? extends T> type) {
		if (type == null) {
			return null;
		}
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}
}
