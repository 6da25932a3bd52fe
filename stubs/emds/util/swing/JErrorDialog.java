// Stand-in for the host platform: error and info message dialogs
package emds.util.swing;

import emds.host.HostSwing;

import java.awt.KeyboardFocusManager;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

/** Modal JOptionPane message dialogs: title, then the message, then the details on the next lines. */
public class JErrorDialog {

	public static void showErrorDialog(String title, String message, Throwable error) {
		show(title, message + "\n" + describe(error), JOptionPane.ERROR_MESSAGE);
	}

	public static void showInfoDialog(String title, String message, String info) {
		show(title, message + "\n" + info, JOptionPane.INFORMATION_MESSAGE);
	}

	/** the message of the throwable and of each cause */
	private static String describe(Throwable error) {
		StringBuilder text = new StringBuilder();
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t != error) {
				text.append("\nCaused by: ");
			}
			String detail = t.getLocalizedMessage();
			text.append(detail != null ? detail : t.getClass().getName());
		}
		return text.toString();
	}

	private static void show(final String title, final String text, final int type) {
		HostSwing.onEventThread(new Supplier<Void>() {
			public Void get() {
				JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
						text, title, type);
				return null;
			}
		});
	}
}
