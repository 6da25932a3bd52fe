/*
 * Wizard page that edits a SapServerDestination. It offers gateway host, gateway service, program
 * id and connection count, and lets the user pick a SapClientDestination as the repository. init
 * stores the entry and prepares the picker for the scenario. onActivate loads the jco.server.*
 * properties into the fields, onDeactivate writes them back into the entry's server Properties,
 * and getEntry builds an unsaved copy from the current field values.
 */
package emds.epi.impl.adapter.sap;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JTextField;
import javax.xml.namespace.QName;

/**
 * UI panel to configure a SAP server destination
 * 
 */
public class SAPServerPanelDescriptor extends EntryPanelDescriptor {

	/**
	 * Set by init and used by onActivate, onDeactivate and getEntry, so init has to run first.
	 */
	SapServerDestination config;

	private JTextField gwHost;
	private JTextField gwService;	
	private JTextField programmID;
	private JTextField connectionCount;
	/**
	 * Lists the SapClientDestination entries of the scenario passed to init; the selected entry's
	 * qualified name becomes the repository destination.
	 */
	private JEnvironmentPanel<SapClientDestination> sapDestination;

	public SAPServerPanelDescriptor() {
		super("SAP server");
		createComponents();
	}

	public void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario) {
		setPrev(prev);

		if (prev != null) {
			prev.setNext(this);
		}

		this.config = (SapServerDestination) entry;
		
		// The picker is filled only here, from the scenario, so a later selectByReference in
		// onActivate can only match entries of that scenario.
		sapDestination.initialize(scenario);
	}

	public void createComponents() {

		gwHost = new JTextField(30);
		gwService = new JTextField(30);
		programmID = new JTextField(30);
		connectionCount = new JTextField(30);
		sapDestination = new JEnvironmentPanel<SapClientDestination>(SapClientDestination.class);

	}

	public Component getPanelComponent() {
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.setDefaultDialogBorder();

		builder.append(LocalizedStringRepository.get("description.gateway_host"), gwHost);
		builder.append(LocalizedStringRepository.get("description.gateway_service"), gwService);
		builder.append(LocalizedStringRepository.get("description.programm-id"), programmID);
		builder.append(LocalizedStringRepository.get("description.connection_count"), connectionCount);				
		builder.append(LocalizedStringRepository.get("description.repository"), sapDestination);
	
		return builder.getPanel();
	}

	public String getTitle() {
		return LocalizedStringRepository.get("adapter.sap_server_connection");
	}

	public void onActivate() {

		Properties sapProperties = config.getServerProperties();

		gwHost.setText(sapProperties.getProperty("jco.server.gwhost", ""));
		gwService.setText(sapProperties.getProperty("jco.server.gwserv", ""));
		programmID.setText(sapProperties.getProperty("jco.server.progid", ""));
		// With no stored value, the connection count field shows "1".
		connectionCount.setText(sapProperties.getProperty("jco.server.connection_count", "1"));
		
		String repository = sapProperties.getProperty("jco.server.repository_destination", "");
		
		// A stored repository name is parsed by QName.valueOf, which takes "{namespace}local" or a
		// bare local name, and turned into a reference for preselection. An empty value leaves the
		// picker as it is.
		if (repository != null && repository.length() > 0) {
			sapDestination.selectByReference(ReferenceFactory.createReferenceFromQName(QName.valueOf(repository), SapClientDestination.class));
		}
	}

	public void onDeactivate() {

		// Writes into the Properties object returned by getServerProperties; the values reach
		// config only through that object.
		Properties sapProperties = config.getServerProperties();

		sapProperties.put("jco.server.gwhost", gwHost.getText());
		sapProperties.put("jco.server.gwserv", gwService.getText());
		sapProperties.put("jco.server.progid", programmID.getText());
		sapProperties.put("jco.server.connection_count", connectionCount.getText());
		
		// With no repository selected, an empty string is stored, and onActivate later treats that
		// as no selection.
		if (sapDestination.getSelectedReference() != null) {
			sapProperties.put("jco.server.repository_destination", sapDestination.getSelectedReference().getQualifiedName().toString());
		}
		else {
			sapProperties.put("jco.server.repository_destination", "");
		}
	}

	public String getTaskDescription() {

		return LocalizedStringRepository.get("description.define_the_sap_server_properties");
	}

	public EnvironmentEntry getEntry() {

		// A fresh destination named "N/A" with id 0 that takes only the entry type name from
		// config, so the fields can be used without touching config.
		SapServerDestination entry = new SapServerDestination("N/A",0L);
		entry.setEntryTypeName(config.getEntryTypeName());
		
		Properties sapProperties = entry.getServerProperties();

		sapProperties.put("jco.server.gwhost", gwHost.getText());
		sapProperties.put("jco.server.gwserv", gwService.getText());
		sapProperties.put("jco.server.progid", programmID.getText());
		sapProperties.put("jco.server.connection_count", connectionCount.getText());

		if (sapDestination.getSelectedReference() != null) {
			sapProperties.put("jco.server.repository_destination", sapDestination.getSelectedReference().getQualifiedName().toString());
		}
		else {
			sapProperties.put("jco.server.repository_destination", "");
		}
		
		return entry;
	}
}
