// Stand-in for the host platform: object kept for a work item across retries (e.g. a TID)
package emds.epi.decl.server.communicationengine;

import java.io.Serializable;

public interface IPersistenceContext {
	boolean hasContextObject();

	Object loadContextObject();

	void persistContextObject(Serializable contextObject);
}
