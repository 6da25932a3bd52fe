// Stand-in for the host platform: communication engine holding the active channel instances
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

public interface AdapterFramework {
	/** the active instance of the channel for exclusive use, null when the channel is not active */
	ChannelInstance getExclusiveReference(Reference<Channel> channel) throws EpiBaseException;

	/** gives back an instance got from getExclusiveReference */
	void releaseChannel(Reference<Channel> channel, ChannelInstance instance) throws EpiBaseException;
}
