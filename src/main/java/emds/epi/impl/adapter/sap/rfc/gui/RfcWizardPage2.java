/*
 * Second wizard page, holding the search patterns for function name, function group and language,
 * each starting as "*". On activation, an empty function field is filled from page 1's
 * getFunctionName. The three values are exposed through getters.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.graph.dialogs.LinkedPanelDescriptor;

import java.awt.Component;

import javax.swing.JTextField;

public class RfcWizardPage2 extends LinkedPanelDescriptor {

	private DefaultFormBuilder builder;
	private JTextField functionName, groupName, language;
	private RfcWizardPage1 mainSettings;

	public RfcWizardPage2() {
		super("Define Remote Function");
		FormLayout layout = new FormLayout(
				"right:pref,16dlu,fill:pref:grow", "");
		this.builder = new DefaultFormBuilder(layout);
		createComponents();
		this.builder.append("Function", this.functionName);
		this.builder.append("Group", this.groupName);
		this.builder.append("Language", this.language);
	}

	public void setMainSettings(RfcWizardPage1 mainSettings) {
		this.mainSettings = mainSettings;
	}

	public void createComponents() {
		this.functionName = new JTextField(30);
		this.groupName = new JTextField(30);
		this.language = new JTextField(30);
		// Because the function field starts as "*", onActivate only replaces it after the user has
		// cleared it.
		this.functionName.setText("*");
		this.groupName.setText("*");
		this.language.setText("*");
	}

	public String getFunction() {
		return this.functionName.getText();
	}

	public String getGroup() {
		return this.groupName.getText();
	}

	public String getLang() {
		return this.language.getText();
	}

	@Override
	public Component getPanelComponent() {
		// Returns the builder's panel on every call instead of caching it as page 1 does.
		return this.builder.getPanel();
	}

	@Override
	public String getTitle() {
		return "Define search";
	}

	@Override
	public void onActivate() {
		// if the function name is not empty do nothing
		if ((this.functionName.getText() != null) && (this.functionName.getText().length() > 0)) {
			// A non-empty entry is kept as typed; only an empty field takes page 1's request type
			// name, or "*" when none is selected.
			return;
		}
		// otherwise set a default function
		this.functionName.setText(this.mainSettings.getFunctionName());

	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public String getTaskDescription() {
		return "Define functions you are searching for. \nYou can use '*' as search pattern.";
	}

}
