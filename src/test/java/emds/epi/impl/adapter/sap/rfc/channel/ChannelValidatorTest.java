/*
 * Opens the host channel dialog for SAP outbound and inbound channels that lack required settings,
 * presses OK and returns the text of the validation dialog that follows. The registry pairs each
 * channel class with its GUI and validator, and the dialog uses that registry. Each channel case
 * compares the full list of reported errors.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.Channel;
import emds.epi.impl.adapter.sap.rfc.gui.SAPInboundAdapterGui;
import emds.epi.impl.adapter.sap.rfc.gui.SAPOutboundAdapterGui;
import emds.host.HostChannelDialog;
import emds.host.HostDesignerRegistry;
import emds.host.HostFixture;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ChannelValidatorTest {

	private final HostDesignerRegistry registry = new HostDesignerRegistry();

	@Test
	public void channelDialogShowsMissingSettings() throws Exception {
		registry.registerChannel(SAPOutboundChannel.class, SAPOutboundAdapterGui.class, new SAPOutboundValidator());
		registry.registerChannel(SAPInboundChannel.class, SAPInboundAdapterGui.class, new SAPInboundValidator());
		try (HostFixture host = new HostFixture()) {
			SAPOutboundChannel queued = host.scenario.create(SAPOutboundChannel.class);
			// QRFC mode adds the queue name error; the unnamed channel shows an empty name after
			// "ERROR".
			queued.setMode(SAPOutboundChannel.MODE_QRFC);
			assertEquals("The validation found problems:"
					+ "\nERROR : exception.adapter_name_not_specified"
					+ "\nERROR : Sap server not specified"
					+ "\nERROR : Qname for rfc-queue not specified", validate(host, queued));
			SAPOutboundChannel sync = host.scenario.create(SAPOutboundChannel.class);
			// With a name set, the name error disappears and the name is printed after the
			// severity.
			sync.setName("SYNC");
			assertEquals("The validation found problems:"
					+ "\nERROR SYNC: Sap server not specified", validate(host, sync));
			SAPInboundChannel inbound = host.scenario.create(SAPInboundChannel.class);
			assertEquals("The validation found problems:"
					+ "\nERROR : exception.adapter_name_not_specified"
					+ "\nERROR : exception.sap_destination_not_specified", validate(host, inbound));
		}
	}

	private String validate(HostFixture host, Channel channel) throws Exception {
		HostChannelDialog dialog = new HostChannelDialog(null, registry, host.scenario, channel);
		// open blocks while the dialog is showing, so it runs as a FutureTask on another thread
		// and the test presses the buttons through invokeLater.
		FutureTask<Boolean> open = new FutureTask<Boolean>(dialog::open);
		new Thread(open).start();
		SwingUtilities.invokeLater(HostFixture.find(HostFixture.window("channelDialog"), JButton.class, "OK")::doClick);
		JDialog shown = (JDialog) HostFixture.window("Validation");
		// The message is taken from the option pane that is the first component of the validation
		// dialog's content pane.
		String text = (String) ((JOptionPane) shown.getContentPane().getComponent(0)).getMessage();
		SwingUtilities.invokeLater(HostFixture.find(shown, JButton.class, "OK")::doClick);
		// open must return true within five seconds after the validation dialog is dismissed, and
		// the dialog must still report errors.
		assertTrue(open.get(5, TimeUnit.SECONDS));
		assertTrue(dialog.getValidationResult().hasErrors());
		return text;
	}
}
