/*
 * Identifies one JCo session by its id and forwards JCo's context start and finish callbacks to
 * JCoSessionProviderFactory. A session created as thread-local also remembers its creating thread
 * until its context finishes.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.ext.JCoSessionReference;

public class JcoSessionReferenceImpl implements JCoSessionReference {
	
	/** this thread is owner of the session */
	private Thread ownerThread;
	
	private String sessionIdentifier;

	public JcoSessionReferenceImpl(String sessionIdentifier, boolean isThreadLocalSession) {
		this.sessionIdentifier = sessionIdentifier;
		if (isThreadLocalSession) {
			this.ownerThread = Thread.currentThread();
		}
	}


	public String getID() {
		return sessionIdentifier;
	}

	public void contextStarted() {
		JCoSessionProviderFactory.onContextStartCalled(sessionIdentifier);
	}

	public void contextFinished() {
		JCoSessionProviderFactory.onContextCloseCalled(sessionIdentifier);
		// Detaching and clearing the owner happen only once. A later finish only forwards the
		// notice, and isOwnerThreadAlive then reports false.
		if (ownerThread != null) {
			JcoSessionReferenceProvider.detachThreadedSession(sessionIdentifier);
			ownerThread = null;
		}
	}
	
	public boolean isOwnerThreadAlive() {
		if (ownerThread == null) {
			return false;
		}
		return ownerThread.isAlive();
	}

}
