// Stand-in for the host platform: form-based editor of a channel's settings
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

/**
 * Rows of label + component; the host's own first row is the channel name (text field "name").
 * Appended components without a name are named after their label.
 */
public class FormChannelEditor {
	/** the edited channel */
	protected Channel channel;
	protected ProcessScenario scenario;

	private DefaultFormBuilder builder;
	private JTextField name;

	/** host side: binds the editor, builds and fills the form and returns it */
	public JComponent startEditing(Channel channel, ProcessScenario scenario) {
		this.channel = channel;
		this.scenario = scenario;
		createComponents();
		layoutComponents();
		readChannelState(true);
		return builder.getPanel();
	}

	/** host side: writes the form back into the channel */
	public void finishEditing() throws EpiBaseException {
		writeChannelState();
	}

	protected void createComponents() {
		builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, fill:pref:grow", ""));
		builder.setDefaultDialogBorder();
		name = new JTextField(30);
		name.setName("name");
	}

	protected void layoutComponents() {
		appendComponent("Name", name);
	}

	/** adds a labelled row */
	protected void appendComponent(String label, Component component) {
		if (component.getName() == null) {
			component.setName(label);
		}
		builder.append(label, component);
	}

	/** channel to form */
	protected void readChannelState(boolean onInit) {
		name.setText(channel.getName());
	}

	/** form to channel */
	protected void writeChannelState() throws EpiBaseException {
		channel.setName(name.getText());
	}
}
