// Stand-in for the host platform: communication engine (service "CommunicationEngine")
package emds.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;

/** Holds the active channel instances by channel reference; one exclusive user at a time each. */
public class HostAdapterFramework implements AdapterFramework {
	private static final long ACCESS_TIMEOUT_MILLIS = 30000;

	private final Map<Reference<Channel>, Active> channels = new ConcurrentHashMap<Reference<Channel>, Active>();

	/** names, initialises and starts the instance (inbound: publisher and QoS given before) and makes it active */
	public void deploy(Channel channel, ChannelInstance instance) throws EpiBaseException {
		undeploy(channel.getReference());
		instance.setName(channel.getReference().getQualifiedName());
		instance.init(channel);
		instance.start();
		channels.put(channel.getReference(), new Active(instance));
	}

	/** stops the active instance of the channel, if any */
	public void undeploy(Reference<Channel> channel) throws EpiBaseException {
		Active active = channels.remove(channel);
		if (active != null) {
			active.instance.stop();
		}
	}

	@Override
	public ChannelInstance getExclusiveReference(Reference<Channel> channel) throws EpiBaseException {
		Active active = channels.get(channel);
		if (active == null) {
			return null;
		}
		synchronized (active) {
			long end = System.currentTimeMillis() + ACCESS_TIMEOUT_MILLIS;
			while (active.inUse) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new TechnicalException("Channel " + channel + " is in use by another caller", true);
				}
				try {
					active.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new TechnicalException("Interrupted while waiting for channel " + channel, e, true);
				}
			}
			active.inUse = true;
		}
		return active.instance;
	}

	@Override
	public void releaseChannel(Reference<Channel> channel, ChannelInstance instance) throws EpiBaseException {
		Active active = channels.get(channel);
		if (active == null || active.instance != instance) {
			return; // undeployed meanwhile: nothing is held any more
		}
		synchronized (active) {
			if (!active.inUse) {
				throw new TechnicalException("Channel " + channel + " was not obtained for exclusive use", false);
			}
			active.inUse = false;
			active.notifyAll();
		}
	}

	private static final class Active {
		final ChannelInstance instance;
		boolean inUse;

		Active(ChannelInstance instance) {
			this.instance = instance;
		}
	}
}
