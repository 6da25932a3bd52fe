// Stand-in for the host platform: receiver of the events fired by inbound channels
package emds.epi.decl.server.processengine.dispatcher;

import java.io.Serializable;

public interface EventPublisher {
	/**
	 * Starts the processing of a fired event. With a correlation key (synchronous call) the answer
	 * goes to the channel's onResponseMessage with that key; null: no answer is expected.
	 */
	void publishEvent(FiredEvent event, Serializable correlationKey);
}
