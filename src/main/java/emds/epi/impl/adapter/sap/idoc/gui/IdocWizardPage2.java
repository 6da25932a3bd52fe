/*
 * Second wizard page with four text fields for idoc type, enhancement, release and version; the
 * first three start as "*" and the version starts empty. The import wizard passes the version text
 * as the PI_VERSION parameter.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.graph.dialogs.LinkedPanelDescriptor;

import java.awt.Component;

import javax.swing.JTextField;

public class IdocWizardPage2 extends LinkedPanelDescriptor {
	
	private DefaultFormBuilder builder;
	private JTextField idocTyp;
	private JTextField enhancement;
	private JTextField release;
	private JTextField version;
	

	public IdocWizardPage2() {
		super("Define Remote Function");

		FormLayout layout = new FormLayout("right:pref,4dlu,fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		
		// The fields must exist before builder.append adds them, so createComponents runs first.
		createComponents();
		
		builder.append("Idoctype", idocTyp);
		builder.append("Enhancement", enhancement);
		builder.append("Release", release);
		builder.append("Version", version);
		
		idocTyp.setText("*");
		enhancement.setText("*");
		release.setText("*");
	}
	
	public void createComponents() {
		idocTyp = new JTextField(30);
		enhancement = new JTextField(30);
		release = new JTextField(30);
		version = new JTextField(30);

	}
	
	/**
	 * Each getter returns the raw field text without trimming; an empty field gives an empty
	 * string.
	 */
	public String getIdocType() {
		return idocTyp.getText();
	}
	
	public String getEnhancement() {
		return enhancement.getText();
	}
	
	public String getRelease() {
		return release.getText();
	}
	
	public String getVersion() {
		return version.getText();
	}
	
	public Component getPanelComponent() {
		return builder.getPanel();
	}

	public String getTitle() {
		return "Define search";
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}
	
	public String getTaskDescription() {
		return "Define the idoctype for which a message type should be created";
	}

	
}
