/*
 * First wizard page, collecting the SAP destination, the schema namespace, whether to include the
 * control record and an optional message type to overwrite. The import wizard reads its getters
 * after the wizard finishes. Leaving the page resets the third page through the reference given to
 * setWizardPage3. The scenario passed to the constructor fills the message type list, while the
 * destination panel is filled only when setScenario is called.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JStringComboBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;

import javax.swing.JTextField;

public class IdocWizardPage1 extends LinkedPanelDescriptor {

	private JEnvironmentPanel<SapClientDestination> sapDestination;

	private JTextField namespace;


	private JStringComboBox wantControlRecord;


	private ScenarioElementComboBox<MessageType> messageType;
	
	private DefaultFormBuilder builder;
	private ProcessScenario scenario;

	private IdocWizardPage3 wizardPage3;
	
	/**
	 * The two mode labels; the control record is read only while the first one is selected.
	 */
	private static String MODE_CREATE_EDI_DC = LocalizedStringRepository
			.get("description.create_idoc_control_record_idoc_structure");
	private static String MODE_CREATE_NOT = LocalizedStringRepository
			.get("description.create_idoc_structure");

	public IdocWizardPage1(ProcessScenario scenario) {
		super("idoc_wizard_base_settings");

		FormLayout layout = new FormLayout("right:pref,4dlu,200dlu", "");
		builder = new DefaultFormBuilder(layout);

		sapDestination = new JEnvironmentPanel<SapClientDestination>(
				SapClientDestination.class);

		namespace = new JTextField(30);
		wantControlRecord = new JStringComboBox(new String[] {
				MODE_CREATE_EDI_DC, MODE_CREATE_NOT });
		messageType = new ScenarioElementComboBox<MessageType>(
				MessageType.class);
		// A null reference from getTargetMessage makes the import create a new message type rather
		// than overwrite one.
		messageType.initialize(scenario, LocalizedStringRepository.get("description.ltno_message_selectedgt"));

		// By default the control record is included and the namespace is urn:emds:idoc.
		wantControlRecord.setSelectedIndex(0);
		namespace.setText("urn:emds:idoc");

		builder.append(LocalizedStringRepository.get("description.sap-system"),
				sapDestination);
		builder.append(LocalizedStringRepository.get("description.namespace"),
				namespace);
		builder.append(LocalizedStringRepository.get("description.mode"),
				wantControlRecord);
		builder.append(LocalizedStringRepository.get("description.overwrite_message_type"),
				messageType);

	}
	
	public void setWizardPage3(IdocWizardPage3 wizardPage3) {
		this.wizardPage3 = wizardPage3;
	}
	

	/**
	 * Returns the sapDestination.
	 * 
	 * @return Reference
	 */
	public Reference<SapClientDestination> getSapDestination() {
		return sapDestination.getSelectedReference();
	}

	/**
	 * Returns the namespaces
	 * 
	 * @return String
	 */
	public String getNamespaceURI() {
		return namespace.getText();
	}

	/**
	 * 
	 * @return true, if the control record should be created
	 */
	public boolean wantControlRecord() {
		// Compares by identity with the MODE_CREATE_EDI_DC instance given to the combo box, so
		// this is true only while that entry is selected.
		return wantControlRecord.getSelectedItem() == MODE_CREATE_EDI_DC;
	}

	/**
	 * Return the message type to overwrite
	 */
	public Reference<MessageType> getTargetMessage() {
		return messageType.getSelectedReference();
	}

	/**
	 * The destination panel gets its scenario only here, so this must be called before the page is
	 * shown; show in the import wizard does so.
	 */
	public void setScenario(ProcessScenario scenario) {
		this.scenario = scenario;
		sapDestination.initialize(this.scenario);
	}

	public Component getPanelComponent() {
		return builder.getPanel();
	}

	public String getTitle() {
		return "Define base attributes";
	}

	public void onActivate() {
	}

	/**
	 * setWizardPage3 must have been called before the page is left, or this throws a
	 * NullPointerException.
	 */
	public void onDeactivate() {
		// reset the third page
		wizardPage3.reset();
	}
	
	public String getTaskDescription() {
		return LocalizedStringRepository.get("description.define_the_sap_connection_used_for_the_import_of_idoc_message_types");
	}

}
