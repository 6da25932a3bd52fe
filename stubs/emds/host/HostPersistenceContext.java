// Stand-in for the host platform: persistence context of a work item (kept across its retries)
package emds.host;

import java.io.Serializable;

import emds.epi.decl.server.communicationengine.IPersistenceContext;

public class HostPersistenceContext implements IPersistenceContext {
	private Serializable contextObject;
	private boolean present;

	@Override
	public synchronized boolean hasContextObject() {
		return present;
	}

	@Override
	public synchronized Object loadContextObject() {
		return contextObject;
	}

	@Override
	public synchronized void persistContextObject(Serializable contextObject) {
		this.contextObject = contextObject;
		this.present = true;
	}
}
