// Stand-in for the host platform: runtime context (unit of work) of the current thread
package emds.epi.impl.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.host.HostPersistenceContext;

/**
 * Contexts of a thread form a stack; the newest open one is the current one. A new context takes
 * over the quality of service (unless given) and the context objects of the current one, so the
 * "_PERSISTENCE_CONTEXT_" of a work item is seen by all contexts opened while it runs; a context
 * opened outside a work item gets a persistence context of its own.
 */
public class RuntimeContext {
	public static final String PERSISTENCE_CONTEXT = "_PERSISTENCE_CONTEXT_";

	private static final ThreadLocal<Deque<RuntimeContext>> CONTEXTS = new ThreadLocal<Deque<RuntimeContext>>() {
		@Override
		protected Deque<RuntimeContext> initialValue() {
			return new ArrayDeque<RuntimeContext>();
		}
	};

	private final Deque<RuntimeContext> stack;
	private final Map<String, Object> contextObjects = new HashMap<String, Object>();
	private final List<Runnable> commitActions = new ArrayList<Runnable>();
	private final List<Runnable> rollbackActions = new ArrayList<Runnable>();
	private QualityOfService qualityOfService;
	private boolean ended;
	private boolean rollbackOnly;

	private RuntimeContext(Deque<RuntimeContext> stack, RuntimeContext parent, QualityOfService qos) {
		this.stack = stack;
		if (parent != null) {
			contextObjects.putAll(parent.contextObjects);
		}
		if (!contextObjects.containsKey(PERSISTENCE_CONTEXT)) {
			contextObjects.put(PERSISTENCE_CONTEXT, new HostPersistenceContext());
		}
		this.qualityOfService = qos != null || parent == null ? qos : parent.qualityOfService;
	}

	/** the current context of this thread */
	public static RuntimeContext obtainContext() throws EpiBaseException {
		RuntimeContext context = findContext();
		if (context == null) {
			throw new TechnicalException("No runtime context is open on this thread", false);
		}
		return context;
	}

	/** the current context of this thread, null if none is open */
	public static RuntimeContext findContext() {
		Deque<RuntimeContext> stack = CONTEXTS.get();
		synchronized (stack) {
			return stack.peek();
		}
	}

	/** opens a new context (joinActive: join the current one instead, if there is one) */
	public static RuntimeContextHandle createContext(boolean joinActive) {
		return createContext(joinActive, null);
	}

	/** as createContext(boolean) with the given quality of service (null: the current one's) */
	public static RuntimeContextHandle createContext(boolean joinActive, QualityOfService qos) {
		Deque<RuntimeContext> stack = CONTEXTS.get();
		RuntimeContext parent = findContext();
		if (joinActive && parent != null) {
			return new Handle(parent, false);
		}
		RuntimeContext context = new RuntimeContext(stack, parent, qos);
		synchronized (stack) {
			stack.push(context);
		}
		return new Handle(context, true);
	}

	/** runs exec in a new context: commit on success, rollback on failure; other exceptions as EpiBaseException */
	public static void executeWithStandardException(ContextExec exec) throws EpiBaseException {
		Exception e = executeWithoutException(exec);
		if (e instanceof EpiBaseException) {
			throw (EpiBaseException) e;
		}
		if (e != null) {
			throw new TechnicalException(e, true);
		}
	}

	/** runs exec in a new context like executeWithStandardException; returns the exception or null */
	public static Exception executeWithoutException(ContextExec exec) {
		RuntimeContextHandle handle = createContext(false);
		try {
			exec.executeMethod();
			handle.commit();
			return null;
		} catch (Exception e) {
			handle.rollback();
			return e;
		} finally {
			handle.close();
		}
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public void setQualityOfService(QualityOfService qualityOfService) {
		this.qualityOfService = qualityOfService;
	}

	/** the context object of that name, null if there is none */
	public <T> T getContextObject(String name, Class<T> type) {
		return type.cast(contextObjects.get(name));
	}

	public void setContextObject(String name, Object value) {
		contextObjects.put(name, value);
	}

	/** action run when this context commits */
	public synchronized void onCommit(Runnable action) {
		commitActions.add(action);
	}

	/** action run when this context is rolled back (or closed without commit) */
	public synchronized void onRollback(Runnable action) {
		rollbackActions.add(action);
	}

	private synchronized void commit() throws EpiBaseException {
		if (ended) {
			throw new TechnicalException("The runtime context has already ended", false);
		}
		if (rollbackOnly) {
			rollback();
			throw new TechnicalException("The runtime context was marked for rollback", false);
		}
		ended = true;
		RuntimeException failure = null;
		for (Runnable action : commitActions) {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw new TechnicalException("Commit of the runtime context failed: " + failure.getMessage(), failure, true);
		}
	}

	private synchronized void rollback() {
		if (ended) {
			return;
		}
		ended = true;
		for (int i = rollbackActions.size() - 1; i >= 0; i--) {
			try {
				rollbackActions.get(i).run();
			} catch (RuntimeException e) {
				Logger.getLogger("emds.runtime").log(Level.WARNING, "Rollback action failed", e);
			}
		}
	}

	private void close() {
		rollback();
		synchronized (stack) {
			stack.remove(this);
		}
	}

	private static final class Handle implements RuntimeContextHandle {
		private final RuntimeContext context;
		private final boolean owner;

		Handle(RuntimeContext context, boolean owner) {
			this.context = context;
			this.owner = owner;
		}

		@Override
		public void commit() throws EpiBaseException {
			if (owner) {
				context.commit();
			}
		}

		@Override
		public void rollback() {
			if (owner) {
				context.rollback();
			} else {
				synchronized (context) {
					context.rollbackOnly = true;
				}
			}
		}

		@Override
		public void close() {
			if (owner) {
				context.close();
			}
		}

		@Override
		public RuntimeContext getContext() {
			return context;
		}
	}
}
