// Stand-in for the host platform: channel instance that serves calls of a process
package emds.epi.decl.server.communicationengine;

import java.util.Map;

import emds.epi.decl.exceptions.EpiBaseException;

public interface OutboundChannel extends ChannelInstance {
	/** serves a call; request and result maps hold e.g. the message under "MSG" */
	Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassdata) throws EpiBaseException;

	boolean supportsGlobalTransaction();
}
