/*
 * Provides the form editor for an inbound SAP channel: it shows a SAP server destination chooser
 * and combo boxes for the request and response message types. createComponents builds the widgets
 * and layoutComponents places them under localized labels. readChannelState loads the channel's
 * references into them, and writeChannelState copies the selections back.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.adapter.sap.rfc.channel.SAPInboundChannel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.ScenarioElementComboBox;

public class SAPInboundAdapterGui extends FormChannelEditor {

    private ScenarioElementComboBox<MessageType> responseMessage;
    private ScenarioElementComboBox<MessageType> requestMessage;

    private JEnvironmentPanel<SapServerDestination> sapDestination;

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.sap-server"), sapDestination);
        appendComponent(LocalizedStringRepository.get("description.request_message"), requestMessage);
        appendComponent(LocalizedStringRepository.get("description.response_message"), responseMessage);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        responseMessage = new ScenarioElementComboBox<>(MessageType.class);
        requestMessage = new ScenarioElementComboBox<>(MessageType.class);
        sapDestination = new JEnvironmentPanel<>(SapServerDestination.class);
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        // The cast requires that this editor is only attached to a SAPInboundChannel.
        SAPInboundChannel config = (SAPInboundChannel) channel;
        // Each chooser is initialized from the scenario before selectByReference, so the stored
        // reference can be matched against the available entries.
        sapDestination.initialize(scenario);
        sapDestination.selectByReference(config.getSapServerDestination());
        // Both message combos get the localized "dynamically" label as an extra initialization
        // argument.
        responseMessage.initialize(scenario, LocalizedStringRepository.get("description.dynamically"));
        responseMessage.selectByReference(config.getResponseMessage());
        requestMessage.initialize(scenario, LocalizedStringRepository.get("description.dynamically"));
        requestMessage.selectByReference(config.getRequestMessage());
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        // Runs after the base class saves its fields, then writes back the same three references
        // that readChannelState loaded.
        super.writeChannelState();
        SAPInboundChannel config = (SAPInboundChannel) channel;
        config.setResponseMessage(responseMessage.getSelectedReference());
        config.setRequestMessage(requestMessage.getSelectedReference());
        config.setSapServerDestination(sapDestination.getSelectedReference());
    }

}
