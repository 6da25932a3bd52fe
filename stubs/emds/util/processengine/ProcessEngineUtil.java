// Stand-in for the host platform: access to the process work item run by the current thread
package emds.util.processengine;

import emds.epi.decl.server.processengine.TokenReference;
import emds.host.HostProcessEngine;

public class ProcessEngineUtil {
	/** the token of the work item the current thread runs, null when it runs none */
	public static TokenReference obtainTokenReferenceOfActiveWorkItem() {
		return HostProcessEngine.getActiveWorkItem();
	}
}
