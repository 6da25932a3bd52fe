/*
 * Opens the channel dialog for a qRFC SAPOutboundChannel registered with SAPOutboundAdapterGui and
 * SAPOutboundValidator, checks that the stored settings are shown, and records which fields each
 * mode enables. It then switches to BAPI mode with the new error handling, confirms with OK from
 * the event thread while this thread waits on open, and checks a copy made with copyState. That
 * copy shows how the dialog's choices map to mode, error flag, default operation and references.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.epi.impl.adapter.sap.rfc.channel.SAPOutboundChannel;
import emds.epi.impl.adapter.sap.rfc.channel.SAPOutboundValidator;
import emds.host.HostChannelDialog;
import emds.host.HostDesignerRegistry;
import emds.host.HostFixture;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SAPOutboundAdapterGuiTest {

	@Test
	public void configuresOutboundChannelInChannelDialog() throws Exception {
		try (HostFixture host = new HostFixture()) {
			SapClientDestination destination = host.clientDestination("NPL", "outhost", "61", "secret");
			MessageType request = host.scenario.create(MessageType.class);
			request.setName("REQ");
			MessageType response = host.scenario.create(MessageType.class);
			response.setName("RESP");
			SAPOutboundChannel channel = host.scenario.create(SAPOutboundChannel.class);
			// Before BAPI mode is chosen, the default operation has no parameters.
			assertEquals("DEFAULT_INTERFACE REQUEST_RESPONSE []", channel.getDefaultOperation().toString());
			channel.setName("OUT");
			channel.setSapClientDestination(new Reference<SapClientDestination>(destination.getQualifiedName()));
			channel.setMode(SAPOutboundChannel.MODE_QRFC);
			channel.setQueueName("Q1");
			channel.setRequestMessage(request.getReference());

			HostDesignerRegistry registry = new HostDesignerRegistry();
			registry.registerChannel(SAPOutboundChannel.class, SAPOutboundAdapterGui.class, new SAPOutboundValidator());
			FutureTask<Boolean> open = new FutureTask<Boolean>(new HostChannelDialog(null, registry, host.scenario, channel)::open);
			new Thread(open).start();
			Window dialog = HostFixture.window("channelDialog");
			JComboBox<?> dest = HostFixture.find(dialog, JComboBox.class, "environmentEntries");
			JComboBox<?> mode = HostFixture.find(dialog, JComboBox.class, "description.mode");
			JComboBox<?> bapi = HostFixture.find(dialog, JComboBox.class, "description.BAPI_ERROR");
			JTextField queue = HostFixture.find(dialog, JTextField.class, "description.queue");
			JComboBox<?> req = HostFixture.find(dialog, JComboBox.class, "description.request_message");
			JComboBox<?> resp = HostFixture.find(dialog, JComboBox.class, "description.response_message");
			// The dialog must show the stored destination, qRFC mode, queue Q1 and request type,
			// the standard BAPI error mode and a dynamic response.
			assertEquals(destination, dest.getSelectedItem());
			assertEquals(SAPOutboundAdapterGui.RFC_QUEUE, mode.getSelectedItem());
			assertEquals(SAPOutboundAdapterGui.BAPI_MODE_STANDARD, bapi.getSelectedItem());
			assertEquals("Q1", queue.getText());
			assertEquals(request, req.getSelectedItem());
			assertEquals("description.dynamically", resp.getSelectedItem());

			List<String> states = new ArrayList<String>();
			// Each mode entry is selected on the event thread and the field states are read after
			// it; of the five entries only the third makes the queue editable, and only the fourth
			// and fifth enable the BAPI error combo.
			for (int i = 0; i < mode.getItemCount(); i++) {
				final int index = i;
				SwingUtilities.invokeAndWait(() -> mode.setSelectedIndex(index));
				states.add(queue.isEditable() + "/" + bapi.isEnabled());
			}
			assertEquals(Arrays.asList("false/false", "false/false", "true/false", "false/true", "false/true"), states);

			SwingUtilities.invokeAndWait(() -> {
				// RFC_BAPI with BAPI_MODE_NEW must be stored as MODE_BAPI with
				// returnBapiErrorAsResponse true.
				mode.setSelectedItem(SAPOutboundAdapterGui.RFC_BAPI);
				bapi.setSelectedItem(SAPOutboundAdapterGui.BAPI_MODE_NEW);
				req.setSelectedIndex(0);
				resp.setSelectedItem(response);
			});
			SwingUtilities.invokeLater(HostFixture.find(dialog, JButton.class, "OK")::doClick);
			assertTrue(open.get(5, TimeUnit.SECONDS));


			SAPOutboundChannel copy = new SAPOutboundChannel("S1", 99);
			channel.copyState(host.scenario, copy);
			assertEquals("OUT", copy.getName());
			// The queue name Q1 survives the switch away from qRFC.
			assertEquals("Q1", copy.getQueueName());
			assertEquals(SAPOutboundChannel.MODE_BAPI, copy.getMode());
			assertTrue(copy.isReturnBapiErrorAsResponse());
			// In BAPI mode the default operation gains a COMMITWAIT input parameter of type
			// xsd:boolean.
			assertEquals("DEFAULT_INTERFACE REQUEST_RESPONSE [COMMITWAIT:xsd:boolean:INPUT]", copy.getDefaultOperation().toString());
			List<Reference<?>> references = new ArrayList<Reference<?>>();
			copy.getReferenceElements(host.scenario, references);
			// Request index 0 gives a null request reference, between the destination and the
			// chosen response.
			assertEquals(Arrays.asList(destination.getReference(), null, response.getReference()), references);
		}
	}
}
