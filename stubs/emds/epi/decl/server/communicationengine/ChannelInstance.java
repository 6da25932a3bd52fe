// Stand-in for the host platform: running instance of a channel
package emds.epi.decl.server.communicationengine;

import javax.xml.namespace.QName;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

public interface ChannelInstance {
	QName getName();

	void setName(QName channelName);

	AdapterState getState();

	void init(Channel configuration) throws EpiBaseException;

	void reConfigure(Channel configuration) throws EpiBaseException;

	void resetAdapterState();

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;
}
