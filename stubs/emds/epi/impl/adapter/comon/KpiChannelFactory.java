// Stand-in for the host platform: the KPI manager of each channel
package emds.epi.impl.adapter.comon;

import java.util.HashMap;
import java.util.Map;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

public class KpiChannelFactory {
	private static final Map<Reference<Channel>, KpiChannelManager> MANAGERS = new HashMap<Reference<Channel>, KpiChannelManager>();

	/** the channel's manager, made on first use */
	public static synchronized KpiChannelManager getOrInit(Channel channel) {
		KpiChannelManager manager = MANAGERS.get(channel.getReference());
		if (manager == null) {
			manager = new KpiChannelManager();
			MANAGERS.put(channel.getReference(), manager);
		}
		return manager;
	}
}
