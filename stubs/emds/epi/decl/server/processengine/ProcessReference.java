// Stand-in for the host platform: reference to a process instance
package emds.epi.decl.server.processengine;

import java.io.Serializable;

public interface ProcessReference extends Serializable {
	/** identifier accepted by ProcessEngine.createProcessReferenceFromExtID */
	String getProcessIdentifier();
}
