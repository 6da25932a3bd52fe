// Stand-in for the host platform: the designer's channel dialog
package emds.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.util.swing.JErrorDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog "channelDialog" with the editor registered for the channel's class (its first row is
 * the host's "Name" text field "name"; the editor's rows are named after their labels) and the
 * buttons "OK", "Cancel". OK: writeChannelState, the channel is stored, then the registered
 * validator runs (when no reference is unset, or the validator wants unset ones too) and its problems are shown.
 */
public class HostChannelDialog {
	private final Window owner;
	private final HostDesignerRegistry registry;
	private final ProcessScenario scenario;
	private final Channel channel;

	private FormChannelEditor editor;
	private JDialog dialog;
	private ValidationResult validationResult;
	private boolean accepted;

	public HostChannelDialog(Window owner, HostDesignerRegistry registry, ProcessScenario scenario, Channel channel) {
		this.owner = owner;
		this.registry = registry;
		this.scenario = scenario;
		this.channel = channel;
	}

	/** shows the dialog modally; true when it was closed with OK */
	public boolean open() {
		return HostSwing.onEventThread(new Supplier<Boolean>() {
			public Boolean get() {
				return runModal();
			}
		});
	}

	/** the result of the validation on OK (null before, or without a registered validator) */
	public ValidationResult getValidationResult() {
		return validationResult;
	}

	private boolean runModal() {
		editor = registry.newChannelEditor(channel.getClass());
		if (editor == null) {
			throw new IllegalStateException("No channel editor registered for " + channel.getClass().getName());
		}
		accepted = false;
		dialog = new JDialog(owner, "Channel " + channel, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setName("channelDialog");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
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
		dialog.getContentPane().add(editor.startEditing(channel, scenario), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return accepted;
	}

	private void ok() {
		try {
			editor.finishEditing();
			scenario.store(channel);
		} catch (EpiBaseException e) {
			JErrorDialog.showErrorDialog("Channel", "The channel settings could not be stored", e);
			return;
		}
		ChannelValidator validator = registry.getChannelValidator(channel.getClass());
		if (validator != null) {
			List<Reference<?>> references = new ArrayList<Reference<?>>();
			channel.getReferenceElements(scenario, references);
			validationResult = new ValidationResult();
			if (!references.contains(null) || validator.needNullReferenceValidation(channel)) {
				validator.validateChannel(scenario, channel, validationResult);
			}
			HostEntryDialog.showValidation(dialog, validationResult);
		}
		accepted = true;
		dialog.dispose();
	}
}
