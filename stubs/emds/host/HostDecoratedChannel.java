// Stand-in for the host platform: decorator around a channel instance (as the engine may hand out)
package emds.host;

import javax.xml.namespace.QName;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.DecoratedChannelInstance;
import emds.epi.decl.server.communicationengine.data.AdapterState;

public class HostDecoratedChannel implements DecoratedChannelInstance {
	private final ChannelInstance inner;

	public HostDecoratedChannel(ChannelInstance inner) {
		this.inner = inner;
	}

	@Override
	public ChannelInstance getInnerChannelInsatnce() {
		return inner;
	}

	@Override
	public QName getName() {
		return inner.getName();
	}

	@Override
	public void setName(QName channelName) {
		inner.setName(channelName);
	}

	@Override
	public AdapterState getState() {
		return inner.getState();
	}

	@Override
	public void init(Channel configuration) throws EpiBaseException {
		inner.init(configuration);
	}

	@Override
	public void reConfigure(Channel configuration) throws EpiBaseException {
		inner.reConfigure(configuration);
	}

	@Override
	public void resetAdapterState() {
		inner.resetAdapterState();
	}

	@Override
	public void start() throws EpiBaseException {
		inner.start();
	}

	@Override
	public void stop() throws EpiBaseException {
		inner.stop();
	}
}
