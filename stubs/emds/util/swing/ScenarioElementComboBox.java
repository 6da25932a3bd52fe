// Stand-in for the host platform: choice of a scenario's elements of one class
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** Index 0 is the extra entry (no element); then the scenario's elements of the class, shown by name. */
public class ScenarioElementComboBox<T extends ScenarioElement> extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	private final Class<T> type;

	public ScenarioElementComboBox(Class<T> type) {
		this.type = type;
	}

	/** (re)fills the choice; keeps the selected element if it is still there, else selects the extra entry */
	public void initialize(ProcessScenario scenario, String extraEntryLabel) {
		Reference<T> selected = getSelectedReference();
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		model.addElement(extraEntryLabel);
		if (scenario != null) {
			for (T element : scenario.getElements(type)) {
				model.addElement(element);
				if (selected != null && selected.equals(element.getReference())) {
					model.setSelectedItem(element);
				}
			}
		}
		setModel(model);
	}

	/** null or an unknown reference selects the extra entry */
	public void selectByReference(Reference<T> reference) {
		int index = 0;
		for (int i = 1; reference != null && i < getItemCount(); i++) {
			if (reference.equals(element(i).getReference())) {
				index = i;
				break;
			}
		}
		setSelectedIndex(index);
	}

	/** an unknown name selects the extra entry */
	public void selectByName(String name) {
		int index = 0;
		for (int i = 1; i < getItemCount(); i++) {
			if (element(i).getName() != null && element(i).getName().equals(name)) {
				index = i;
				break;
			}
		}
		setSelectedIndex(index);
	}

	/** null for the extra entry */
	public T getSelectedElement() {
		int index = getSelectedIndex();
		return index > 0 ? element(index) : null;
	}

	/** null for the extra entry */
	public Reference<T> getSelectedReference() {
		T element = getSelectedElement();
		return element == null ? null : new Reference<T>(element.getQualifiedName());
	}

	private T element(int index) {
		return type.cast(getItemAt(index));
	}
}
