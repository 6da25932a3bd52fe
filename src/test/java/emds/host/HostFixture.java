package emds.host;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.impl.adapter.sap.SapClientDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sapsystem.SapSystem;

/**
 * The host's part for tests: registers the host services on a fresh scenario, starts stand-in SAP
 * systems from test data files and undoes all of it in close().
 */
public class HostFixture implements AutoCloseable {

	public final HostScenario scenario = new HostScenario("S1");
	public final HostPersistenceService persistence = new HostPersistenceService();
	public final HostLandscapeDirectory landscape = new HostLandscapeDirectory();
	public final HostEnvironmentSettings settings = new HostEnvironmentSettings();
	public final HostProcessEngine processEngine = new HostProcessEngine();
	public final HostAdapterFramework adapterFramework = new HostAdapterFramework();
	public final HostBusinessTransaction businessTransaction = new HostBusinessTransaction();
	private final List<SapSystem> systems = new ArrayList<SapSystem>();
	private final List<LandscapeSupportProvider> providers = new ArrayList<LandscapeSupportProvider>();

	public HostFixture() {
		ServiceRegistry.clear();
		persistence.addScenario(scenario);
		ServiceRegistry.registerService("PersistenceService", persistence);
		ServiceRegistry.registerService("LandscapeDirectory", landscape);
		ServiceRegistry.registerService("EnvironmentSettingsService", settings);
		ServiceRegistry.registerService("MessageStore", new HostMessageStore());
		ServiceRegistry.registerService("ProcessEngine", processEngine);
		ServiceRegistry.registerService("CommunicationEngine", adapterFramework);
		ServiceRegistry.registerService("BusinessTransaction", businessTransaction);
	}

	/** Starts a stand-in SAP system from a data file on the test class path. */
	public SapSystem startSap(String resource) throws Exception {
		InputStream data = HostFixture.class.getResourceAsStream(resource);
		try {
			SapSystem system = SapSystem.start(data);
			systems.add(system);
			return system;
		} finally {
			data.close();
		}
	}

	/** Initializes a landscape support provider (as the host does at start) and releases it on close. */
	public <T extends LandscapeSupportProvider> T provider(T provider) throws Exception {
		provider.initialize();
		providers.add(provider);
		return provider;
	}

	/** A single-server client destination of the scenario, stored in the scenario and the landscape. */
	public SapClientDestination clientDestination(String name, String ashost, String sysnr, String password)
			throws Exception {
		SapClientDestination destination = scenario.create(SapClientDestination.class);
		destination.setName(name);
		destination.setJcoProperty("jco.client.ashost", ashost);
		destination.setJcoProperty("jco.client.sysnr", sysnr);
		destination.setJcoProperty("jco.client.client", "001");
		destination.setJcoProperty("jco.client.user", "DEVELOPER");
		destination.setJcoProperty("jco.client.passwd", password);
		destination.setJcoProperty("jco.client.lang", "EN");
		scenario.store(destination);
		landscape.addEntry(destination);
		return destination;
	}

	/** waits (bounded) for a showing window of that name or dialog title */
	public static Window window(String name) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && (name.equals(w.getName())
						|| w instanceof Dialog && name.equals(((Dialog) w).getTitle()))) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No window " + name);
	}

	/** the component inside the container with that name (or button label) */
	public static <T extends Component> T find(Container container, String name, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (name.equals(c.getName())
					|| c instanceof javax.swing.AbstractButton && name.equals(((javax.swing.AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						w.dispose();
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (LandscapeSupportProvider provider : providers) {
			provider.release();
		}
		landscape.release();
		for (SapSystem system : systems) {
			system.stop();
		}
		ServiceRegistry.clear();
	}
}
