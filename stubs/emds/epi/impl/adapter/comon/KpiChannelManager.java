// Stand-in for the host platform: invocation counters (KPIs) of a channel
package emds.epi.impl.adapter.comon;

public class KpiChannelManager {
	private long started;
	private long succeeded;
	private long failed;
	private long running;

	public synchronized void onInvocationStart() {
		started++;
		running++;
	}

	public synchronized void onInvocationOk() {
		succeeded++;
		running--;
	}

	public synchronized void onInvocationErr() {
		failed++;
		running--;
	}

	/** clears the counters; invocations still running stay counted as running */
	public synchronized void onResetChannel() {
		started = 0;
		succeeded = 0;
		failed = 0;
	}

	public synchronized long getStarted() {
		return started;
	}

	public synchronized long getSucceeded() {
		return succeeded;
	}

	public synchronized long getFailed() {
		return failed;
	}

	public synchronized long getRunning() {
		return running;
	}
}
