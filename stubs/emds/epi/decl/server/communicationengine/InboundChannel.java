// Stand-in for the host platform: channel instance that receives calls and fires process events
package emds.epi.decl.server.communicationengine;

import java.io.Serializable;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

public interface InboundChannel extends ChannelInstance {
	/** the publisher for the channel's events; given before start */
	void assignEventPublisher(EventPublisher publisher);

	/** the process answer to a synchronous call; contextObject is the call's correlation key */
	void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject);

	/** merged into the channel's quality of service level */
	void setRequiredQOS(ChannelQOSLevel qosLevel);
}
