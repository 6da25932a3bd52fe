// Stand-in for the host platform: process engine (service "ProcessEngine") run by host code
package emds.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * Host code starts a process (startProcess), runs its steps as the active work item of the current
 * thread (runStep; a failed step run again under the same name is a retry and keeps its
 * "_PERSISTENCE_CONTEXT_") and ends it (endProcess: fires the PROCESS_END handlers with the signal).
 */
public class HostProcessEngine implements ProcessEngine {
	private static final long LOCK_TIMEOUT_SECONDS = 30;
	private static final AtomicLong IDS = new AtomicLong();
	private static final ThreadLocal<TokenReference> ACTIVE_WORK_ITEM = new ThreadLocal<TokenReference>();

	private final Map<String, HostProcess> processes = new ConcurrentHashMap<String, HostProcess>();

	/** the token of the work item run by the current thread, null if none */
	public static TokenReference getActiveWorkItem() {
		return ACTIVE_WORK_ITEM.get();
	}

	/** a new running process instance with its root token */
	public ProcessInstance startProcess() {
		HostProcess process = new HostProcess(new ProcessRef("P" + IDS.incrementAndGet()));
		processes.put(process.reference.getProcessIdentifier(), process);
		return process;
	}

	/**
	 * Runs a step of the process as the active work item of this thread, in a runtime context of its
	 * own (commit on success, rollback on failure); other exceptions come out as TechnicalException.
	 */
	public <T> T runStep(ProcessInstance instance, String stepName, Callable<T> step) throws EpiBaseException {
		HostProcess process = running(instance);
		HostPersistenceContext persistence;
		synchronized (process.pendingWorkItems) {
			persistence = process.pendingWorkItems.get(stepName);
			if (persistence == null) {
				persistence = new HostPersistenceContext();
				process.pendingWorkItems.put(stepName, persistence);
			}
		}
		TokenReference previous = ACTIVE_WORK_ITEM.get();
		ACTIVE_WORK_ITEM.set(process.root.reference);
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			handle.getContext().setContextObject(RuntimeContext.PERSISTENCE_CONTEXT, persistence);
			T result = step.call();
			handle.commit();
			synchronized (process.pendingWorkItems) {
				process.pendingWorkItems.remove(stepName);
			}
			return result;
		} catch (EpiBaseException e) {
			handle.rollback();
			throw e;
		} catch (Exception e) {
			handle.rollback();
			throw new TechnicalException(e, true);
		} finally {
			handle.close();
			ACTIVE_WORK_ITEM.set(previous);
		}
	}

	/** ends the process: fires its PROCESS_END handlers with signal and result (in a runtime context of its own) */
	public void endProcess(ProcessInstance instance, final ProcessSignal signal, final VariableContainer result)
			throws EpiBaseException {
		final HostProcess process = running(instance);
		RuntimeContext.executeWithStandardException(new ContextExec() {
			@Override
			public void executeMethod() throws Exception {
				lock(process);
				List<ProcessActionHandler> handlers;
				synchronized (process) {
					if (process.ended) {
						throw new TechnicalException("Process " + process.reference.getProcessIdentifier()
								+ " has already ended", false);
					}
					process.ended = true;
					handlers = new ArrayList<ProcessActionHandler>(process.endHandlers);
				}
				try {
					EpiBaseException failure = null;
					for (ProcessActionHandler handler : handlers) {
						try {
							handler.onProcessActionOccured(process, ProcessAction.PROCESS_END, result, signal, false);
						} catch (EpiBaseException e) {
							failure = failure == null ? e : failure;
						}
					}
					if (failure != null) {
						throw failure;
					}
				} finally {
					processes.remove(process.reference.getProcessIdentifier());
				}
			}
		});
	}

	@Override
	public ProcessInstance getExclusiveAccessToProcessInstance(ProcessReference reference) throws EpiBaseException {
		HostProcess process = reference == null ? null : processes.get(reference.getProcessIdentifier());
		if (process == null) {
			return null;
		}
		lock(process);
		return process;
	}

	@Override
	public ProcessReference createProcessReferenceFromExtID(String processIdentifier) {
		HostProcess process = processIdentifier == null ? null : processes.get(processIdentifier);
		return process == null ? null : process.reference;
	}

	/** locks the process until the current runtime context ends */
	private static void lock(HostProcess process) throws EpiBaseException {
		RuntimeContext context = RuntimeContext.obtainContext();
		final ReentrantLock lock = process.lock;
		try {
			if (!lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				throw new TechnicalException("Process " + process.reference.getProcessIdentifier()
						+ " is locked by another runtime context", true);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TechnicalException("Interrupted while waiting for a process lock", e, true);
		}
		Runnable unlock = new Runnable() {
			@Override
			public void run() {
				if (lock.isHeldByCurrentThread()) {
					lock.unlock();
				}
			}
		};
		context.onCommit(unlock);
		context.onRollback(unlock);
	}

	private HostProcess running(ProcessInstance instance) throws EpiBaseException {
		HostProcess process = (HostProcess) instance;
		if (processes.get(process.reference.getProcessIdentifier()) != process) {
			throw new TechnicalException("Process " + process.reference.getProcessIdentifier()
					+ " is not running in this engine", false);
		}
		return process;
	}

	private static final class HostProcess implements ProcessInstance {
		final ProcessRef reference;
		final Token root;
		final List<ProcessActionHandler> endHandlers = new ArrayList<ProcessActionHandler>();
		final Map<String, HostPersistenceContext> pendingWorkItems = new HashMap<String, HostPersistenceContext>();
		final ReentrantLock lock = new ReentrantLock();
		boolean ended;

		HostProcess(ProcessRef reference) {
			this.reference = reference;
			this.root = new Token(new TokenRef(reference, "T" + IDS.incrementAndGet()));
		}

		@Override
		public ProcessToken getRootToken() {
			return root;
		}

		/** a handler registered in a runtime context that rolls back is dropped again */
		@Override
		public synchronized void registerProcessAction(ProcessAction action, ProcessActionHandler handler)
				throws EpiBaseException {
			if (ended) {
				throw new TechnicalException("Process " + reference.getProcessIdentifier() + " has ended", false);
			}
			if (action == ProcessAction.PROCESS_END) {
				endHandlers.add(handler);
				final ProcessActionHandler added = handler;
				RuntimeContext context = RuntimeContext.findContext();
				if (context != null) {
					context.onRollback(new Runnable() {
						@Override
						public void run() {
							synchronized (HostProcess.this) {
								endHandlers.remove(added);
							}
						}
					});
				}
			}
		}

		/** the instance lives in memory; saving checks that the caller holds exclusive access */
		@Override
		public void save(boolean flag) throws EpiBaseException {
			if (!lock.isHeldByCurrentThread()) {
				throw new TechnicalException("Process " + reference.getProcessIdentifier()
						+ " is saved without exclusive access", false);
			}
		}
	}

	private static final class Token implements ProcessToken {
		final TokenRef reference;
		private final Map<String, Object> variables = new ConcurrentHashMap<String, Object>();

		Token(TokenRef reference) {
			this.reference = reference;
		}

		@Override
		public boolean hasInternalVariable(String name) {
			return variables.containsKey(name);
		}

		@Override
		public void setInternalVariable(String name, Object value) {
			if (value == null) {
				variables.remove(name);
			} else {
				variables.put(name, value);
			}
		}

		@Override
		public Object getInternalVariable(String name) {
			return variables.get(name);
		}
	}

	private static final class ProcessRef implements ProcessReference {
		private static final long serialVersionUID = 1L;
		private final String id;

		ProcessRef(String id) {
			this.id = id;
		}

		@Override
		public String getProcessIdentifier() {
			return id;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ProcessRef && ((ProcessRef) o).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return id;
		}
	}

	private static final class TokenRef implements TokenReference {
		private static final long serialVersionUID = 1L;
		private final ProcessRef process;
		private final String id;

		TokenRef(ProcessRef process, String id) {
			this.process = process;
			this.id = id;
		}

		@Override
		public ProcessReference getProcessReference() {
			return process;
		}

		@Override
		public String getTokenIdentifier() {
			return id;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TokenRef && ((TokenRef) o).id.equals(id) && ((TokenRef) o).process.equals(process);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return process + "/" + id;
		}
	}
}
