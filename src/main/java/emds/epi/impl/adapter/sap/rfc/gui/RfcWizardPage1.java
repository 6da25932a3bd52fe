/*
 * First wizard page, where the user picks the SAP destination, the schema namespace and,
 * optionally, existing request and response message types to overwrite. Choosing a request type
 * preselects the response type named with the ".Response" suffix. checkInputFields rejects
 * identical types and asks for confirmation when the two names do not follow the request/response
 * pattern. The import reads the getters, and page 2 uses getFunctionName as its default search
 * pattern.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RfcWizardPage1 extends LinkedPanelDescriptor {

	private JEnvironmentPanel<SapClientDestination> sapDestination;
	private JTextField namespace;
	private DefaultFormBuilder builder;
	private ProcessScenario scenario;
	private ScenarioElementComboBox<MessageType> messageTypeRequest;
	private ScenarioElementComboBox<MessageType> messageTypeResponse;

	private Component mainPanel;

	/**
	 * Builds the form once; the combo boxes only get their entries when setScenario is called.
	 */
	public RfcWizardPage1() {
		super("rfc_wizard_base_settings");
		FormLayout layout = new FormLayout(
				"right:pref,16dlu,fill:pref:grow", "");
		this.builder = new DefaultFormBuilder(layout);
		this.sapDestination = new JEnvironmentPanel<SapClientDestination>(SapClientDestination.class);
		this.namespace = new JTextField(30);

		this.messageTypeRequest = new ScenarioElementComboBox<MessageType>(MessageType.class);
		this.messageTypeResponse = new ScenarioElementComboBox<MessageType>(MessageType.class);

		// Default namespace for the generated schemas; the user can change it.
		this.namespace.setText("urn:emds:rfc");
		// The scenario field is still null here; setScenario initializes both boxes again with the
		// real scenario.
		messageTypeRequest.initialize(scenario, LocalizedStringRepository.get("description.ltno_message_selectedgt"));
		messageTypeResponse.initialize(scenario, LocalizedStringRepository.get("description.ltno_message_selectedgt"));

		builder.append(LocalizedStringRepository.get("description.sap-system"), this.sapDestination);
		builder.appendSeparator(LocalizedStringRepository.get("description.overwrite_message_type"));
		builder.append(LocalizedStringRepository.get("description.request_message"), this.messageTypeRequest);
		builder.append(LocalizedStringRepository.get("description.response_message"), this.messageTypeResponse);

		messageTypeRequest.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 0 is the "no message type" entry of the combo box.
				int selectedElement = messageTypeRequest.getSelectedIndex();
				if (selectedElement == 0) {
					// if "<none>" then select "<none>" as response too
					messageTypeResponse.setSelectedIndex(0);
				} else {
					// E.g. choosing request "BAPI_X" looks for a response type named
					// "BAPI_X.Response".
					messageTypeResponse.selectByName(RfcImportWizard.makeResponseName(messageTypeRequest
							.getSelectedElement().getName()));
				}

			}
		});
	}

	/**
	 * "*" matches every function when no request type is chosen; otherwise the request type's
	 * name, such as "BAPI_X", becomes the search default on page 2.
	 */
	public String getFunctionName() {
		if (this.messageTypeRequest.getSelectedIndex() == 0) {
			return "*";
		}
		return this.messageTypeRequest.getSelectedElement().getName();
	}

	public Reference<MessageType> getResponseMessage() {
		return this.messageTypeResponse.getSelectedReference();
	}

	public Reference<MessageType> getRequestMessage() {
		return this.messageTypeRequest.getSelectedReference();
	}

	public Reference<SapClientDestination> getSapDestination() {
		return this.sapDestination.getSelectedReference();
	}

	public String getNamespaceURI() {
		return this.namespace.getText();
	}

	public void setScenario(ProcessScenario scenario) {
		this.scenario = scenario;
		this.sapDestination.initialize(this.scenario);
		this.messageTypeRequest.initialize(scenario, "No message type selected");
		this.messageTypeResponse.initialize(scenario, "No message type selected");
	}

	@Override
	public Component getPanelComponent() {
		if (mainPanel == null) {
			this.mainPanel = this.builder.getPanel();
		}
		return this.mainPanel;
	}

	@Override
	public String getTitle() {
		return "Define base attributes";
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	/**
	 * True when at least one of the two boxes has a message type selected.
	 */
	public boolean isOverwriteEnabled() {
		return (this.messageTypeRequest.getSelectedElement() != null)
				|| (this.messageTypeResponse.getSelectedElement() != null);
	}

  private boolean isRequestOrResponseMissing() {
  	if ((this.messageTypeRequest.getSelectedElement() == null)||(this.messageTypeResponse.getSelectedElement() == null)){
  		return true;
  	}
	  return false;
  }

  private boolean isUpdateRequestAndResponse() {
		return ((this.messageTypeRequest.getSelectedElement() != null)&&(this.messageTypeResponse.getSelectedElement() != null));
  }

	/**
	 * Cuts the response name at its first '.' and compares the rest with the request name:
	 * "BAPI_X" and "BAPI_X.Response" match, while a response name without '.' never matches.
	 * Because the cut is at the first dot, "A.B" and "A.B.Response" do not match.
	 */
	private boolean requestAndResponseMessageBelongToSameRFC(){
  	if (isRequestOrResponseMissing()){
  		return false;
  	}
  	String requestName	= this.messageTypeRequest.getSelectedElement().getName();
  	String responseName = this.messageTypeResponse.getSelectedElement().getName();

  	if (responseName.contains(".")){
  			responseName = responseName.substring(0, responseName.indexOf("."));
  			return requestName.equals(responseName);
  	}
		return false;
  }

  /**
   * Exact name comparison; false when either box is empty.
   */
  private boolean isSameMessageType(){
		if (isRequestOrResponseMissing()){
  		return false;
  	}
  	String requestName	= this.messageTypeRequest.getSelectedElement().getName();
  	String responseName = this.messageTypeResponse.getSelectedElement().getName();

  	return requestName.equals(responseName);
  }
  @Override
  public boolean checkInputFields(){
  	if (isOverwriteEnabled()&&isUpdateRequestAndResponse()){
			if (!requestAndResponseMessageBelongToSameRFC()){
				if (isSameMessageType()){
					// The confirm dialog is used here as an error notice; its result is ignored
					// and the page stays invalid.
					JOptionPane.showConfirmDialog(this.mainPanel, "Request and response message are equal.\nPlease choose different message types", "Import of rfc-function type", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					return false;
				}
				int option = JOptionPane.showConfirmDialog(this.mainPanel, "Message type names are inconsistent.\nDo you want to proceed?", "Overwrite rfc-function type", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (option== JOptionPane.YES_OPTION){
					return true;					
				}
				return false;
			}
  	}
		return true;
  }

	@Override
  public String getTaskDescription() {
	  return LocalizedStringRepository.get("description.define_the_sap_connection_used_for_the_import_of_rfc_message_types");
  }
}
