// Stand-in for the host platform: choice of a scenario's landscape entries of one class
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/** Holds a combo box named "environmentEntries" with the entries (shown by name); none selected = index -1. */
public class JEnvironmentPanel<T extends EnvironmentEntry> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Class<T> type;
	private final JComboBox<T> entries = new JComboBox<T>();

	public JEnvironmentPanel(Class<T> type) {
		super(new BorderLayout());
		this.type = type;
		entries.setName("environmentEntries");
		add(entries, BorderLayout.CENTER);
	}

	/** fills the choice; keeps the selected entry if it is still there, else the first one is selected */
	public void initialize(ProcessScenario scenario) {
		Reference<T> selected = getSelectedReference();
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<T>();
		if (scenario != null) {
			for (T entry : scenario.getElements(type)) {
				model.addElement(entry);
				if (entry.isReferencedBy(selected)) {
					model.setSelectedItem(entry);
				}
			}
		}
		entries.setModel(model);
	}

	/** null or an unknown reference selects nothing */
	public void selectByReference(Reference<T> reference) {
		int index = -1;
		for (int i = 0; reference != null && i < entries.getItemCount(); i++) {
			if (entries.getItemAt(i).isReferencedBy(reference)) {
				index = i;
				break;
			}
		}
		entries.setSelectedIndex(index);
	}

	/** null when nothing is selected */
	public Reference<T> getSelectedReference() {
		T entry = type.cast(entries.getSelectedItem());
		return entry == null ? null : new Reference<T>(entry.getQualifiedName());
	}

}
