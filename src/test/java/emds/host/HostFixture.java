package emds.host;

import com.sap.conn.jco.JCoException;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.impl.adapter.sap.SapClientDestination;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import sapsystem.SapSystem;

/**
 * The host's part for tests: registers the host services on a fresh scenario, starts stand-in SAP
 * systems from test data files and undoes all of it in close().
 */
public class HostFixture extends HostServices implements AutoCloseable {

	private final List<SapSystem> systems = new ArrayList<SapSystem>();
	private final List<LandscapeSupportProvider> providers = new ArrayList<LandscapeSupportProvider>();

	public HostFixture() {
		super("S1");
	}

	/** Starts a stand-in SAP system from a data file on the test class path. */
	public SapSystem startSap(String resource) throws Exception {
		// A missing resource gives null here, and close() in the finally block then throws a
		// NullPointerException.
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
		// Initialization comes first, so a provider that fails to initialize is never released.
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

	/** Releases what was started and closes all windows. */
	@Override
	public void close() {
		for (LandscapeSupportProvider provider : providers) {
			provider.release();
		}
		// Order: providers, landscape, SAP systems, registry, and last the windows. The windows
		// are disposed on the event thread.
		landscape.release();
		for (SapSystem system : systems) {
			system.stop();
		}
		ServiceRegistry.clear();
		HostSwing.onEventThread(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	/** Waits (up to 10 s) until the condition holds on the event thread. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 20 ms sleeps and up to 501 failed checks: about 10 s. Each check runs on the event
		// thread.
		for (int i = 0; !HostSwing.onEventThread(condition::getAsBoolean); i++) {
			if (i > 500) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The showing window with that name (or title), or null. */
	public static Window showing(String key) {
		for (Window w : Window.getWindows()) {
			// The name is matched for any window, but the title only for dialogs.
			if (w.isShowing() && (key.equals(w.getName()) || w instanceof Dialog && key.equals(((Dialog) w).getTitle()))) {
				return w;
			}
		}
		return null;
	}

	/** Waits for the showing window with that name or title. */
	public static Window window(String key) throws InterruptedException {
		waitUntil(() -> showing(key) != null);
		return showing(key);
	}

	/** The first visible component of the type named (or labelled) key; null: any. Hidden pages are skipped. */
	public static <T extends Component> T find(Container root, Class<T> type, String key) {
		for (Component c : root.getComponents()) {
			// Hidden components and their children are skipped, so hidden wizard pages are not
			// searched.
			if (!c.isVisible()) {
				continue;
			}
			String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
					: c instanceof JLabel ? ((JLabel) c).getText() : null;
			// Depth first, a parent before its children. The key matches the component name or the
			// button or label text.
			if (type.isInstance(c) && (key == null || key.equals(c.getName()) || key.equals(text))) {
				return type.cast(c);
			}
			T inner = c instanceof Container ? find((Container) c, type, key) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The component that the form label with that text is for. */
	public static Component labelled(Container root, String label) {
		// Throws NullPointerException if no visible label has that text.
		return find(root, JLabel.class, label).getLabelFor();
	}

	/** Presses the button (not waiting for what it opens). */
	public static void click(Container root, String label) {
		// The lookup waits on the event thread. A missing button throws NullPointerException right
		// here. doClick is only queued, so this returns before the action runs.
		SwingUtilities.invokeLater(HostSwing.onEventThread(() -> find(root, AbstractButton.class, label))::doClick);
	}

	/** A JCo call that may fail. */
	public interface JcoCall {
		void run() throws JCoException;
	}

	/** The key of the JCoException the call throws, or "no error". */
	public static String jcoError(JcoCall call) {
		try {
			call.run();
			return "no error";
		} catch (JCoException e) {
			return e.getKey();
		}
	}
}
