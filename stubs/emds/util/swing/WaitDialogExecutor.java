// Stand-in for the host platform: runs a task in the background under a modal wait dialog
package emds.util.swing;

import emds.host.HostSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * start() runs executeTask on a worker thread while a modal dialog named "waitDialog" shows, then
 * onFinish on the event thread; it returns when both are done. A task that throws is reported with
 * JErrorDialog instead of onFinish.
 */
public abstract class WaitDialogExecutor {
	private final Component owner;

	public WaitDialogExecutor(Component owner) {
		this.owner = owner;
	}

	protected abstract void executeTask();

	protected void onFinish() {
	}

	public void start() {
		HostSwing.onEventThread(new Supplier<Void>() {
			public Void get() {
				runModal();
				return null;
			}
		});
	}

	private void runModal() {
		Window window = owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		final JDialog wait = new JDialog(window, "Please wait", Dialog.ModalityType.APPLICATION_MODAL);
		wait.setName("waitDialog");
		wait.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel("Working, please wait ..."), BorderLayout.NORTH);
		content.add(progress, BorderLayout.CENTER);
		wait.setContentPane(content);

		final Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					executeTask();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					// queued now, handled by the wait dialog's own event loop once it shows
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							wait.dispose();
						}
					});
				}
			}
		}, "WaitDialogExecutor");
		worker.setDaemon(true);
		worker.start();
		wait.pack();
		wait.setLocationRelativeTo(window);
		wait.setVisible(true);

		if (failure[0] != null) {
			JErrorDialog.showErrorDialog("Error", "The background task failed", failure[0]);
		} else {
			onFinish();
		}
	}
}
