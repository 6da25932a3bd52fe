// Stand-in for the host platform: fires the events of an inbound channel and waits for process answers
package emds.epi.impl.adapter.comon;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * An event is handed to the publisher when the given runtime context commits; the handler takes
 * over that context (commits and closes it). A synchronous call then waits for signalReceivedData
 * with its correlation key.
 */
public class ProcessStandardhandler {
	private static final Logger LOGGER = Logger.getLogger("emds.runtime");
	private static final AtomicLong KEYS = new AtomicLong();

	private final String channelName;
	private final boolean releaseOnStop;
	private final Map<String, CompletableFuture<SignalContainer>> waiting = new ConcurrentHashMap<String, CompletableFuture<SignalContainer>>();
	private volatile EventPublisher publisher;
	private volatile boolean stopped;

	/** releaseOnStop: calls waiting for an answer fail at once when the inbound channels stop */
	public ProcessStandardhandler(String channelName, boolean releaseOnStop) {
		this.channelName = channelName;
		this.releaseOnStop = releaseOnStop;
	}

	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}

	/** fires the event and waits up to timeoutMillis for the process answer */
	public SignalContainer signalSynchronousMessage(RuntimeContextHandle contextHandle, FiredEvent event,
			int timeoutMillis, ChannelQOSLevel qosLevel) throws EpiBaseException {
		String key = channelName + "#" + KEYS.incrementAndGet();
		CompletableFuture<SignalContainer> answer = new CompletableFuture<SignalContainer>();
		waiting.put(key, answer);
		try {
			publish(contextHandle, event, key);
			SignalContainer result = answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
			if (result == null) {
				throw new TechnicalException("Channel " + channelName + " stopped while waiting for the process", true);
			}
			return result;
		} catch (TimeoutException e) {
			throw new TechnicalException("No process answer for channel " + channelName + " within "
					+ timeoutMillis + " ms", e, true);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TechnicalException("Interrupted while waiting for the process", e, true);
		} catch (ExecutionException e) {
			throw new TechnicalException(e.getCause(), true);
		} finally {
			waiting.remove(key);
		}
	}

	/** fires the event without waiting for an answer */
	public void signalAsynchronousMessage(RuntimeContextHandle contextHandle, FiredEvent event,
			ChannelQOSLevel qosLevel) throws EpiBaseException {
		publish(contextHandle, event, null);
	}

	/** the answer of the process to the call with that correlation key */
	public void signalReceivedData(ProcessSignal processSignal, String correlationKey, VariableContainer data) {
		CompletableFuture<SignalContainer> answer = correlationKey == null ? null : waiting.get(correlationKey);
		if (answer == null) {
			LOGGER.log(Level.WARNING, "No call waits for the answer {0} (timed out?)", correlationKey);
			return;
		}
		answer.complete(new SignalContainer(processSignal, data));
	}

	/** no further events are fired; waiting calls are released when so configured */
	public void signalStopOfInboundChannels() {
		stopped = true;
		if (releaseOnStop) {
			for (CompletableFuture<SignalContainer> answer : waiting.values()) {
				answer.complete(null);
			}
		}
	}

	private void publish(RuntimeContextHandle contextHandle, final FiredEvent event, final Serializable key)
			throws EpiBaseException {
		try {
			if (stopped) {
				throw new TechnicalException("Channel " + channelName + " is stopped", true);
			}
			final EventPublisher target = publisher;
			if (target == null) {
				throw new TechnicalException("No event publisher assigned to channel " + channelName, false);
			}
			contextHandle.getContext().onCommit(new Runnable() {
				@Override
				public void run() {
					target.publishEvent(event, key);
				}
			});
			contextHandle.commit();
		} finally {
			contextHandle.close();
		}
	}
}
