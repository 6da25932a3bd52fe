/*
 * Opens the channel dialog for an SAPInboundChannel registered with SAPInboundAdapterGui and
 * SAPInboundValidator, checks what it shows for a channel with only a request type, edits the
 * fields and confirms with OK. open runs in a FutureTask on its own thread, and its result, true
 * after OK, is awaited for at most 5 seconds. The saved state is then checked on a copy made with
 * copyState.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.epi.impl.adapter.sap.rfc.channel.SAPInboundChannel;
import emds.epi.impl.adapter.sap.rfc.channel.SAPInboundValidator;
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

public class SAPInboundAdapterGuiTest {

	@Test
	public void configuresInboundChannelInChannelDialog() throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.scenario.create(SapServerDestination.class).setName("GW1");
			SapServerDestination destination = host.scenario.create(SapServerDestination.class);
			destination.setName("GW2");
			MessageType request = host.scenario.create(MessageType.class);
			request.setName("REQ");
			MessageType response = host.scenario.create(MessageType.class);
			response.setName("RESP");
			SAPInboundChannel channel = host.scenario.create(SAPInboundChannel.class);
			// A new channel's default operation is a request-response on DEFAULT_INTERFACE with no
			// parameters.
			assertEquals("DEFAULT_INTERFACE REQUEST_RESPONSE []", channel.getDefaultOperation().toString());
			channel.setRequestMessage(request.getReference());

			HostDesignerRegistry registry = new HostDesignerRegistry();
			registry.registerChannel(SAPInboundChannel.class, SAPInboundAdapterGui.class, new SAPInboundValidator());
			FutureTask<Boolean> open = new FutureTask<Boolean>(new HostChannelDialog(null, registry, host.scenario, channel)::open);
			new Thread(open).start();
			Window dialog = HostFixture.window("channelDialog");
			JTextField name = HostFixture.find(dialog, JTextField.class, "name");
			JComboBox<?> dest = HostFixture.find(dialog, JComboBox.class, "environmentEntries");
			JComboBox<?> req = HostFixture.find(dialog, JComboBox.class, "description.request_message");
			JComboBox<?> resp = HostFixture.find(dialog, JComboBox.class, "description.response_message");
			// No destination is set yet, and the unset response type shows as the
			// description.dynamically entry.
			assertNull(dest.getSelectedItem());
			assertEquals(request, req.getSelectedItem());
			assertEquals("description.dynamically", resp.getSelectedItem());

			SwingUtilities.invokeAndWait(() -> {
				name.setText("IN");
				dest.setSelectedItem(destination);
				// Index 0 of the request combo is expected to give a null request reference below.
				req.setSelectedIndex(0);
				resp.setSelectedItem(response);
			});
			// OK is pressed later on the event thread, so this thread is free to wait on open.
			SwingUtilities.invokeLater(HostFixture.find(dialog, JButton.class, "OK")::doClick);
			assertTrue(open.get(5, TimeUnit.SECONDS));

			// The copy must carry the name and, in order, the destination, request and response
			// references.
			SAPInboundChannel copy = new SAPInboundChannel("S1", 99);
			channel.copyState(host.scenario, copy);
			assertEquals("IN", copy.getName());
			List<Reference<?>> references = new ArrayList<Reference<?>>();
			copy.getReferenceElements(host.scenario, references);
			assertEquals(Arrays.asList(destination.getReference(), null, response.getReference()), references);
		}
	}
}
