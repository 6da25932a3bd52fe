// Stand-in for the host platform: event publisher that runs the host code's process body for an inbound channel
package emds.host;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;

/**
 * Runs the body for each fired event on a thread of its own: with an engine as a process of its
 * own (one step, then the end with the body's signal), else in a runtime context of its own. A body
 * that fails answers ProcessSignal.ERROR with the failure as default error. Synchronous calls are
 * answered through the channel's onResponseMessage.
 */
public class HostEventPublisher implements EventPublisher {
	private static final Logger LOGGER = Logger.getLogger("emds.runtime");

	private final InboundChannel channel;
	private final HostProcessBody body;
	private final HostProcessEngine engine;

	public HostEventPublisher(InboundChannel channel, HostProcessBody body) {
		this(channel, body, null);
	}

	public HostEventPublisher(InboundChannel channel, HostProcessBody body, HostProcessEngine engine) {
		this.channel = channel;
		this.body = body;
		this.engine = engine;
	}

	@Override
	public void publishEvent(final FiredEvent event, final Serializable correlationKey) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SignalContainer answer = process(event);
				if (correlationKey != null) {
					channel.onResponseMessage(answer.getProcessSignal(), answer.getData(), correlationKey);
				}
			}
		}, "HostProcess-" + event.getChannelName());
		thread.setDaemon(true);
		thread.start();
	}

	private SignalContainer process(final FiredEvent event) {
		final SignalContainer[] answer = new SignalContainer[1];
		final Callable<SignalContainer> step = new Callable<SignalContainer>() {
			@Override
			public SignalContainer call() throws Exception {
				RuntimeContext.obtainContext().setQualityOfService(event.getQualityOfService());
				SignalContainer result = body.run(event.getEventProperties());
				if (result == null || result.getProcessSignal() == null) {
					throw new IllegalStateException("The process body gave no signal");
				}
				return result;
			}
		};
		try {
			if (engine == null) {
				RuntimeContext.executeWithStandardException(new ContextExec() {
					@Override
					public void executeMethod() throws Exception {
						answer[0] = step.call();
					}
				});
			} else {
				ProcessInstance process = engine.startProcess();
				try {
					answer[0] = engine.runStep(process, "body", step);
				} finally {
					SignalContainer end = answer[0] != null ? answer[0] : failure(null);
					engine.endProcess(process, end.getProcessSignal(), end.getData());
				}
			}
			return answer[0];
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Process for " + event.getChannelName() + " failed", e);
			return failure(e);
		}
	}

	/** ERROR answer whose default error tells the failure (unwrapping plain wrappers) */
	private static SignalContainer failure(Exception e) {
		Throwable t = e;
		while (t != null && t.getCause() != null && String.valueOf(t.getCause()).equals(t.getMessage())) {
			t = t.getCause();
		}
		HostVariables data = new HostVariables();
		data.setDefaultError(new ErrorObject(t == null ? "The process failed"
				: t.getMessage() != null ? t.getMessage() : t.toString()));
		return new SignalContainer(ProcessSignal.ERROR, data);
	}
}
