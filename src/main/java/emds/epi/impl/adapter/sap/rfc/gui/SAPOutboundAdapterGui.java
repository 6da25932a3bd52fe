/*
 * Provides the form editor for an outbound SAP RFC channel: it offers a client destination,
 * request and response message types, a call mode, a queue name and a choice of how BAPI errors
 * are returned. The mode combo's selected index is saved as the channel's integer mode and
 * compared with SAPOutboundChannel's MODE_ constants. adjustRFCMode makes the queue field editable
 * and the BAPI error combo enabled only when the mode needs them; it runs after loading and
 * whenever the mode changes. Saving also re-creates the default operation as request-response,
 * adding a COMMITWAIT input only for the plain BAPI mode.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.adapter.sap.rfc.channel.SAPOutboundChannel;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JStringComboBox;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/**
 * Gui-Klasse für den SAP RFC Outbound-Adapter.
 *
 */
public class SAPOutboundAdapterGui extends FormChannelEditor implements ActionListener {

    private ScenarioElementComboBox<MessageType> responseMessage;
    private ScenarioElementComboBox<MessageType> requestMessage;

    private JEnvironmentPanel<SapClientDestination> sapDestination;

    private JStringComboBox mode;
    private JTextField queueName;
    private JStringComboBox treatBapiErrorAsError;

    /**
     * These labels are localized once, when the class is loaded; their order in the mode combo
     * decides which integer each mode is saved as.
     */
    final static String RFC_SYNC = LocalizedStringRepository.get("description.synchronous_rfc");
    final static String RFC_TRANS = LocalizedStringRepository.get("description.transactional_rfc");
    final static String RFC_QUEUE = LocalizedStringRepository.get("description.queued_rfc");
    final static String RFC_BAPI = LocalizedStringRepository.get("description.bapi_call_(orchestra_executes_bapi_commit_work_automatically)");
    final static String RFC_BAPI_USER = LocalizedStringRepository.get("description.bapi_call_user_defined_session_handling");

    final static String BAPI_MODE_STANDARD = LocalizedStringRepository.get("description.Treat_BAPI_Failure_as_exception");
    final static String BAPI_MODE_NEW = LocalizedStringRepository.get("description.Return_BAPI_Error_as_result_message");

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.sap-client"), sapDestination);
        appendComponent(LocalizedStringRepository.get("description.mode"), mode);
        appendComponent(LocalizedStringRepository.get("description.BAPI_ERROR"), treatBapiErrorAsError);
        appendComponent(LocalizedStringRepository.get("description.queue"), queueName);
        appendComponent(LocalizedStringRepository.get("description.request_message"), requestMessage);
        appendComponent(LocalizedStringRepository.get("description.response_message"), responseMessage);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        responseMessage = new ScenarioElementComboBox<>(MessageType.class);
        requestMessage = new ScenarioElementComboBox<>(MessageType.class);
        sapDestination = new JEnvironmentPanel<>(SapClientDestination.class);
        // The array index of each label is the mode number stored in the channel, so reordering or
        // inserting entries would change the meaning of modes already saved.
        mode = new JStringComboBox(new String[] { RFC_SYNC, RFC_TRANS, RFC_QUEUE, RFC_BAPI, RFC_BAPI_USER });
        queueName = new JTextField(30);
        treatBapiErrorAsError = new JStringComboBox(new String[] { BAPI_MODE_STANDARD, BAPI_MODE_NEW });
        // Registering the editor itself means changing the mode immediately updates which fields
        // can be edited.
        mode.addActionListener(this);
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        SAPOutboundChannel config = (SAPOutboundChannel) channel;
        // Each chooser is filled from the scenario before selectByReference, so the stored
        // reference can be found among its entries.
        sapDestination.initialize(scenario);
        sapDestination.selectByReference(config.getSapClientDestination());
        responseMessage.initialize(scenario, LocalizedStringRepository.get("description.dynamically"));
        responseMessage.selectByReference(config.getResponseMessage());
        requestMessage.initialize(scenario, LocalizedStringRepository.get("description.dynamically"));
        requestMessage.selectByReference(config.getRequestMessage());
        // TODO: better use of select()
        mode.setSelectedIndex(config.getMode());
        queueName.setText(config.getQueueName());
        treatBapiErrorAsError.selectByBoolean(config.isReturnBapiErrorAsResponse());
        // Brings the queue field and BAPI error combo into line with the mode just loaded.
        adjustRFCMode();
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        SAPOutboundChannel config = (SAPOutboundChannel) channel;
        // The queue name is saved whatever the mode, so text typed while queued RFC was selected
        // is kept.
        config.setQueueName(queueName.getText());
        config.setResponseMessage(responseMessage.getSelectedReference());
        config.setRequestMessage(requestMessage.getSelectedReference());
        config.setSapClientDestination(sapDestination.getSelectedReference());
        config.setMode(mode.getSelectedIndex());
        config.setReturnBapiErrorAsResponse((treatBapiErrorAsError.getBooleanVal()));

        // Starts empty; only the plain BAPI branch adds a parameter before the default operation
        // is re-initialized.
        List<Parameter> params = new ArrayList<>();

        // modes are the indices of the mode combo box: 3 = BAPI call, 4 = BAPI call with user defined session handling
        if (config.getMode() == SAPOutboundChannel.MODE_BAPI) {
            // COMMITWAIT is a boolean input, added only in MODE_BAPI; every branch passes the
            // default operation to reInitInterface as request-response, and only this branch
            // passes a non-empty parameter list.
            params.add(new Parameter("COMMITWAIT", SimpleTypes.BOOLEAN, Parameter.UsagePattern.INPUT));
            ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
            interfaceHelper.reInitInterface(config.getDefaultOperation(), ServiceExchangePattern.REQUEST_RESPONSE, params);
        } else if (config.getMode() == SAPOutboundChannel.MODE_BAPI_USER_TA) {
            ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
            interfaceHelper.reInitInterface(config.getDefaultOperation(), ServiceExchangePattern.REQUEST_RESPONSE, params);
        } else {
            ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
            interfaceHelper.reInitInterface(config.getDefaultOperation(), ServiceExchangePattern.REQUEST_RESPONSE, params);
        }

    }

    private void adjustRFCMode() {
        // queue name only for queued RFC, BAPI error handling only for the BAPI modes
        queueName.setEditable(mode.getSelectedIndex() == SAPOutboundChannel.MODE_QRFC);
        // The BAPI error choice is enabled for either BAPI mode, and writeChannelState saves its
        // value even when it is disabled.
        treatBapiErrorAsError.setEnabled(mode.getSelectedIndex() == SAPOutboundChannel.MODE_BAPI
            || mode.getSelectedIndex() == SAPOutboundChannel.MODE_BAPI_USER_TA);
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // Only events from the mode combo trigger an update; events from any other source are
        // ignored.
        if (arg0.getSource() == mode) {
            adjustRFCMode();
        }
    }

}
