/*
 * Wizard page that edits the JCo client properties of a SapClientDestination. init links the page
 * after the previous one and stores the entry. onActivate copies the entry's connection properties
 * into the Swing fields, and onDeactivate writes them back. Two listeners switch fields between
 * editable and read-only as the mode and pooling choices change. getEntry copies the current field
 * values onto a fresh destination with a fixed name, which SAPClientConnectionFactory.testEntry
 * can recognise in a resource error.
 */
package emds.epi.impl.adapter.sap;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JPasswordPanel;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JTextField;

public class SAPClientPanelDescriptor extends EntryPanelDescriptor {

	/**
	 * Set by init; onActivate, onDeactivate and getEntry dereference it, so init must run before
	 * any of them.
	 */
	private SapClientDestination config;

	private JStringComboBox mode;
	private JStringComboBox pooledConnection;
	private JTextField poolCapacity;
	private JTextField peakLimit;
	private JTextField expirationPeriod;
	private JTextField expirationTime;
	private JTextField messageServerPort;
	private JTextField messageServerHost;
	private JTextField serverGroup;
	private JTextField systemId;
	private JTextField asHost;
	private JTextField sapRouter;
	private JTextField sysNr;
	private JTextField client;
	private JTextField user;
	private JPasswordPanel password;
	private JTextField lang;

	public SAPClientPanelDescriptor() {
		super("SAP client");
		createComponents();
	}

	public void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario) {
		setPrev(prev);

		if (prev != null) {
			prev.setNext(this);
		}

		this.config = (SapClientDestination) entry;

	}

	/**
	 * Fills the field only when its text is null or empty, so a value the user typed is kept. For
	 * example, an empty capacity becomes "10", while "25" stays "25".
	 */
	private void assignDefault(JTextField textField, String defaultValue) {
		if (textField.getText() == null || textField.getText().length() == 0) {
			textField.setText(defaultValue);
		}
	}
	
	public void createComponents() {
		// The boolean value of mode is true for the load-balanced choice, as onActivate maps
		// isLoadBalanced onto it with selectByBoolean.
		mode = new JStringComboBox(new String[] { LocalizedStringRepository.get("description.single_server"), LocalizedStringRepository.get("description.load_balanced") });
		pooledConnection = new JStringComboBox(new String[] { "Disabled", "Enabled" });
		messageServerPort = new JTextField(30);
		messageServerHost = new JTextField(30);
		serverGroup = new JTextField(30);
		systemId = new JTextField(30);
		poolCapacity = new JTextField(30);
		peakLimit = new JTextField(30);
		expirationPeriod = new JTextField(30);
		expirationTime = new JTextField(30);
		asHost = new JTextField(30);
		sapRouter = new JTextField(30);
		sysNr = new JTextField(30);
		client = new JTextField(30);
		user = new JTextField(30);
		password = new JPasswordPanel();
		lang = new JTextField(30);

		// Pool sizing fields are editable only while pooling is enabled. Turning pooling on fills
		// any blank field with a default: capacity 10, peak limit 10, and 60000 for both
		// expiration values. Turning it off leaves their text in place, and onDeactivate still
		// saves it.
		pooledConnection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				poolCapacity.setEditable(pooledConnection.getBooleanVal());
				peakLimit.setEditable(pooledConnection.getBooleanVal());
				expirationPeriod.setEditable(pooledConnection.getBooleanVal());
				expirationTime.setEditable(pooledConnection.getBooleanVal());

				if (pooledConnection.getBooleanVal()) {
					assignDefault(poolCapacity, "10");
					assignDefault(peakLimit, "10");
					assignDefault(expirationPeriod, "60000");
					assignDefault(expirationTime, "60000");
				}
			}
		});

		// Load-balanced mode makes the message server host, port, server group and system id
		// editable, and locks the application host and system number. Single-server mode does the
		// reverse.
		mode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				messageServerPort.setEditable(mode.getBooleanVal());
				messageServerHost.setEditable(mode.getBooleanVal());
				serverGroup.setEditable(mode.getBooleanVal());
				systemId.setEditable(mode.getBooleanVal());

				asHost.setEditable(!mode.getBooleanVal());
				sysNr.setEditable(!mode.getBooleanVal());
			}
		});

	}

	public Component getPanelComponent() {
		// Three columns: right-aligned labels, a 4-dialog-unit gap, and a growing field column.
		// Each append call adds one label and its component as a new row.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.setDefaultDialogBorder();

		builder.append("Mode", mode);
		builder.append(LocalizedStringRepository.get("description.message_server_port"), messageServerPort);
		builder.append(LocalizedStringRepository.get("description.message_server_host"),messageServerHost);
		builder.append(LocalizedStringRepository.get("description.system_id"), systemId);
		builder.append(LocalizedStringRepository.get("description.server_group"), serverGroup);
		builder.append(LocalizedStringRepository.get("description.application_host"), asHost); 
		builder.append(LocalizedStringRepository.get("description.system_nr"), sysNr); 
		builder.append(LocalizedStringRepository.get("description.sap_router"), sapRouter); 
		builder.append(LocalizedStringRepository.get("description.client"), client);
		builder.append(LocalizedStringRepository.get("description.user"), user);
		builder.append(LocalizedStringRepository.get("description.password"), password);
		builder.append(LocalizedStringRepository.get("description.language"), lang);
		builder.append("Use pooled connection", pooledConnection);
		builder.append("Capacity", poolCapacity);
		builder.append("Peaklimit", peakLimit);
		builder.append("Expiration period", expirationPeriod);
		builder.append("Expiration time", expirationTime);

		return builder.getPanel();
	}

	public String getTitle() {
		return LocalizedStringRepository.get("adapter.sap_client_connection");
	}

	public void onActivate() {

		// Missing keys load as empty text, except language, which defaults to "EN".
		Properties sapProperties = config.getAllConnectionProperties();

		serverGroup.setText(sapProperties.getProperty("jco.client.group", ""));
		messageServerHost.setText(sapProperties.getProperty("jco.client.mshost", ""));
		messageServerPort.setText(sapProperties.getProperty("jco.client.msserv", ""));
		systemId.setText(sapProperties.getProperty("jco.client.r3name", ""));
		sapRouter.setText(sapProperties.getProperty("jco.client.saprouter", ""));

		asHost.setText(sapProperties.getProperty("jco.client.ashost", ""));
		sysNr.setText(sapProperties.getProperty("jco.client.sysnr", ""));
		client.setText(sapProperties.getProperty("jco.client.client", ""));
		user.setText(sapProperties.getProperty("jco.client.user", ""));
		password.setPassword(sapProperties.getProperty("jco.client.passwd", ""));
		lang.setText(sapProperties.getProperty("jco.client.lang", "EN"));

		// The pool fields are filled before the pooling choice is selected. If that selection
		// fires the listener, assignDefault sees the stored values and fills only the blank ones.
		mode.selectByBoolean(config.isLoadBalanced());
		poolCapacity.setText(sapProperties.getProperty("jco.destination.pool_capacity",""));
		peakLimit.setText(sapProperties.getProperty("jco.destination.peak_limit", ""));
		expirationPeriod.setText(sapProperties.getProperty("jco.destination.expiration_check_period", ""));
		expirationTime.setText(sapProperties.getProperty("jco.destination.expiration_time", ""));
		pooledConnection.selectByBoolean(config.isConnectionPooling());
	}

	public void onDeactivate() {

		// The mode decides which server keys are kept. The keys of the unused mode are set to
		// null, so the entry never holds both an application-server and a message-server
		// configuration.
		config.setLoadBalanced(mode.getBooleanVal());
		config.setConnectionPooling(pooledConnection.getBooleanVal());

		if (mode.getBooleanVal()) {
			config.setJcoProperty("jco.client.ashost", null);
			config.setJcoProperty("jco.client.sysnr", null);
			config.setJcoProperty("jco.client.mshost", messageServerHost.getText());
			config.setJcoProperty("jco.client.msserv", messageServerPort.getText());
			config.setJcoProperty("jco.client.group", serverGroup.getText());
			config.setJcoProperty("jco.client.r3name", systemId.getText());
		} else {
			config.setJcoProperty("jco.client.ashost", asHost.getText());
			config.setJcoProperty("jco.client.sysnr", sysNr.getText());
			config.setJcoProperty("jco.client.mshost", null);
			config.setJcoProperty("jco.client.msserv", null);
			config.setJcoProperty("jco.client.group", null);
			config.setJcoProperty("jco.client.r3name", null);
		}
		// The pool, router, logon and language keys are written whatever the mode or pooling
		// choice, so empty fields are stored as empty strings.
		config.setJcoProperty("jco.destination.pool_capacity", poolCapacity.getText());
		config.setJcoProperty("jco.destination.peak_limit", peakLimit.getText());
		config.setJcoProperty("jco.destination.expiration_check_period", expirationPeriod.getText());
		config.setJcoProperty("jco.destination.expiration_time", expirationTime.getText());
		config.setJcoProperty("jco.client.saprouter", sapRouter.getText());
		config.setJcoProperty("jco.client.client", client.getText());
		config.setJcoProperty("jco.client.user", user.getText());
		config.setJcoProperty("jco.client.passwd", password.getPassword());
		config.setJcoProperty("jco.client.lang", lang.getText());

	}

	public String getTaskDescription() {

		return LocalizedStringRepository.get("description.define_the_sap_connection_properties");
	}

	/**
	 * Writes the same keys in the same way as onDeactivate, but to the given entry instead of
	 * config; a change to one of the two methods must be made in the other as well.
	 */
	private void assignValuesToEntry(SapClientDestination entry) {

		entry.setLoadBalanced(mode.getBooleanVal());
		entry.setConnectionPooling(pooledConnection.getBooleanVal());

		if (mode.getBooleanVal()) {
			entry.setJcoProperty("jco.client.ashost", null);
			entry.setJcoProperty("jco.client.sysnr", null);
			entry.setJcoProperty("jco.client.mshost", messageServerHost.getText());
			entry.setJcoProperty("jco.client.msserv", messageServerPort.getText());
			entry.setJcoProperty("jco.client.group", serverGroup.getText());
			entry.setJcoProperty("jco.client.r3name", systemId.getText());
		} else {
			entry.setJcoProperty("jco.client.ashost", asHost.getText());
			entry.setJcoProperty("jco.client.sysnr", sysNr.getText());
			entry.setJcoProperty("jco.client.mshost", null);
			entry.setJcoProperty("jco.client.msserv", null);
			entry.setJcoProperty("jco.client.group", null);
			entry.setJcoProperty("jco.client.r3name", null);
		}
		entry.setJcoProperty("jco.destination.pool_capacity", poolCapacity.getText());
		entry.setJcoProperty("jco.destination.peak_limit", peakLimit.getText());
		entry.setJcoProperty("jco.destination.expiration_check_period",expirationPeriod.getText());
		entry.setJcoProperty("jco.destination.expiration_time", expirationTime.getText());
		entry.setJcoProperty("jco.client.saprouter", sapRouter.getText());
		entry.setJcoProperty("jco.client.client", client.getText());
		entry.setJcoProperty("jco.client.user", user.getText());
		entry.setJcoProperty("jco.client.passwd", password.getPassword());
		entry.setJcoProperty("jco.client.lang", lang.getText());

	}

	/**
	 * Builds a new destination named "For_SAP_Connection_Test" with id 0 from the current field
	 * values, leaving config unchanged. The entry type name is copied from config so the test
	 * entry is handled as the same kind of entry.
	 */
	@Override
	public EnvironmentEntry getEntry() {

		//Create a fixed name for testing purposes
		SapClientDestination testEntry = new SapClientDestination("For_SAP_Connection_Test",0L);
		testEntry.setEntryTypeName(config.getEntryTypeName());

		assignValuesToEntry(testEntry);

		return testEntry;
	}
}
