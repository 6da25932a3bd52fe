// Stand-in for the host platform: process run for an event fired by an inbound channel (host code's)
package emds.host;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;

public interface HostProcessBody {
	/** gets the event's variables (request under "MSG"); answers the end signal and the result variables */
	SignalContainer run(VariableContainer request) throws Exception;
}
