// Stand-in for the host platform: reference to a token of a process instance
package emds.epi.decl.server.processengine;

import java.io.Serializable;

public interface TokenReference extends Serializable {
	ProcessReference getProcessReference();

	String getTokenIdentifier();
}
