// Stand-in for the host platform: the designer's landscape entry dialog
package emds.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.util.swing.JErrorDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal dialog "entryDialog": a "Name" row (text field "name"), the entry panel registered for the
 * entry's class, and the buttons "Test connection", "OK", "Cancel" (names = labels).
 * OK: name and panel (onDeactivate) are written into the entry, which is stored in the scenario and
 * reported changed to the support providers; then the registered validator runs and its problems are shown.
 */
public class HostEntryDialog {
	private final Window owner;
	private final HostDesignerRegistry registry;
	private final ProcessScenario scenario;
	private final EnvironmentEntry entry;

	private EntryPanelDescriptor panel;
	private JDialog dialog;
	private JTextField name;
	private ValidationResult validationResult;
	private boolean accepted;

	public HostEntryDialog(Window owner, HostDesignerRegistry registry, ProcessScenario scenario, EnvironmentEntry entry) {
		this.owner = owner;
		this.registry = registry;
		this.scenario = scenario;
		this.entry = entry;
	}

	/** shows the dialog modally; true when it was closed with OK */
	public boolean open() {
		return HostSwing.onEventThread(new Supplier<Boolean>() {
			public Boolean get() {
				return runModal();
			}
		});
	}

	/** the panel shown (after open) */
	public EntryPanelDescriptor getPanel() {
		return panel;
	}

	/** the result of the validation on OK (null before, or without a registered validator) */
	public ValidationResult getValidationResult() {
		return validationResult;
	}

	private boolean runModal() {
		panel = registry.newEntryPanel(entry.getClass());
		if (panel == null) {
			throw new IllegalStateException("No entry panel registered for " + entry.getClass().getName());
		}
		accepted = false;
		panel.init(null, entry, scenario);
		panel.onActivate();

		dialog = new JDialog(owner, panel.getTitle(), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("entryDialog");
		name = new JTextField(entry.getName(), 30);
		name.setName("name");
		JPanel nameRow = new JPanel(new BorderLayout(8, 0));
		nameRow.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		nameRow.add(new JLabel("Name"), BorderLayout.WEST);
		nameRow.add(name, BorderLayout.CENTER);
		JPanel north = new JPanel(new BorderLayout());
		north.add(description(panel.getTaskDescription()), BorderLayout.NORTH);
		north.add(nameRow, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(HostSwing.button("Test connection", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testConnection();
			}
		}));
		buttons.add(HostSwing.button("OK", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		}));
		buttons.add(HostSwing.button("Cancel", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		}));

		dialog.getContentPane().add(north, BorderLayout.NORTH);
		dialog.getContentPane().add(panel.getPanelComponent(), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return accepted;
	}

	private void ok() {
		entry.setName(name.getText());
		panel.onDeactivate();
		try {
			scenario.store(entry);
		} catch (EpiBaseException e) {
			JErrorDialog.showErrorDialog("Landscape entry", "The entry could not be stored", e);
			return;
		}
		for (LandscapeSupportProvider provider : registry.getSupportProviders()) {
			provider.onChangeEntry(entry);
		}
		EnvironmentEntryValidator validator = registry.getEntryValidator(entry.getClass());
		if (validator != null) {
			validationResult = new ValidationResult();
			validator.validateEnvironmentEntry(entry, validationResult);
			showValidation(dialog, validationResult);
		}
		accepted = true;
		dialog.dispose();
	}

	/** tells the support providers of the panel's test entry, then tests it with its connection factory */
	private void testConnection() {
		EnvironmentEntry testEntry = panel.getEntry();
		for (LandscapeSupportProvider provider : registry.getSupportProviders()) {
			provider.onNewEntry(testEntry);
		}
		try {
			ConnectionFactory factory = registry.newConnectionFactory(testEntry);
			if (factory == null) {
				JErrorDialog.showInfoDialog("Test connection", "There is no connection test for",
						testEntry.getClass().getSimpleName());
				return;
			}
			factory.testEntry();
			JOptionPane.showMessageDialog(dialog, "The connection test succeeded", "Test connection",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (EpiBaseException | RuntimeException e) {
			JErrorDialog.showErrorDialog("Test connection", "The connection test failed", e);
		}
	}

	static JTextArea description(String text) {
		JTextArea area = new JTextArea(text);
		area.setName("description");
		area.setEditable(false);
		area.setOpaque(false);
		area.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		return area;
	}


	/** shows the findings of the result, if any, in a message dialog titled "Validation" */
	static void showValidation(Window parent, ValidationResult result) {
		if (result.getResults().isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder("The validation found problems:");
		for (ValidationResult.Entry finding : result.getResults()) {
			text.append('\n').append(finding);
		}
		JOptionPane.showMessageDialog(parent, text.toString(), "Validation", JOptionPane.WARNING_MESSAGE);
	}
}
