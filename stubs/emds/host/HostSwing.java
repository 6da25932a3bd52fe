// Stand-in for the host platform: runs designer UI code on the event thread; the dialogs' buttons
package emds.host;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JButton;

public final class HostSwing {
	private HostSwing() {
	}

	/** runs the task on the event thread and waits for its result (directly when already there) */
	public static <T> T onEventThread(final Supplier<T> task) {
		if (EventQueue.isDispatchThread()) {
			return task.get();
		}
		final AtomicReference<T> result = new AtomicReference<T>();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					result.set(task.get());
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the event thread", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
		return result.get();
	}

	/** a button named after its label */
	public static JButton button(String label, ActionListener action) {
		JButton b = new JButton(label);
		b.setName(label);
		b.addActionListener(action);
		return b;
	}
}
