// Stand-in for the SAP Java Connector API: JCo server that registers at the stand-in SAP system's gateway
package com.sap.conn.jco.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import sapsystem.Maps;
import sapsystem.Program;
import sapsystem.SapSystem;

final class ServerImpl implements JCoServer, Program {

	final String name;
	private final String gwhost;
	private final String gwserv;
	private final String progId;
	private final JCoRepository repository;
	// jco.server.connection_count calls at a time
	private final Semaphore connections;
	private final List<JCoServerExceptionListener> listeners = new CopyOnWriteArrayList<JCoServerExceptionListener>();
	private volatile JCoServerTIDHandler tidHandler;
	private volatile JCoServerFunctionHandlerFactory handlerFactory;
	private volatile JCoServerState state = JCoServerState.STOPPED;
	private SapSystem system;

	ServerImpl(String name, Properties properties, JCoRepository repository) {
		this.name = name;
		this.gwhost = properties.getProperty("jco.server.gwhost").trim();
		this.gwserv = properties.getProperty("jco.server.gwserv").trim();
		this.progId = properties.getProperty("jco.server.progid").trim();
		this.repository = repository;
		int count = 1;
		try {
			// A missing, non-numeric or below-one connection_count gives one permit.
			count = Math.max(1, Integer.parseInt(properties.getProperty("jco.server.connection_count", "1").trim()));
		} catch (NumberFormatException e) {
			// not a number: one connection
		}
		connections = new Semaphore(count, true);
	}

	public void setTIDHandler(JCoServerTIDHandler handler) {
		tidHandler = handler;
	}

	public void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory) {
		handlerFactory = factory;
	}

	public void addServerExceptionListener(JCoServerExceptionListener listener) {
		listeners.add(listener);
	}

	public synchronized void start() {
		if (state == JCoServerState.ALIVE || state == JCoServerState.STARTED) {
			return;
		}
		state = JCoServerState.STARTED;
		if (!register(true)) {
			Thread retry = new Thread("JCo server " + name + " registration") {
				@Override
				public void run() {
					while (state == JCoServerState.STARTED && !register(false)) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			retry.setDaemon(true);
			retry.start();
		}
	}

	private synchronized boolean register(boolean reportFailure) {
		if (state != JCoServerState.STARTED) {
			return true;
		}
		try {
			SapSystem gateway = SapSystem.lookupGateway(gwhost, gwserv);
			if (gateway == null) {
				throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Server " + name + ": connect to gateway "
						+ gwhost + " " + gwserv + " failed");
			}
			gateway.registerProgram(progId, this);
			system = gateway;
			state = JCoServerState.ALIVE;
			return true;
		} catch (JCoException e) {
			if (reportFailure) {
				report(null, e);
			}
			return false;
		}
	}

	public JCoServerState getState() {
		return state;
	}

	public synchronized void stop() {
		if (state == JCoServerState.STOPPED) {
			return;
		}
		state = JCoServerState.STOPPING;
		if (system != null) {
			system.unregisterProgram(progId, this);
			system = null;
		}
		state = JCoServerState.STOPPED;
	}

	public void release() {
		stop();
		JCoServerFactory.released(this);
	}

	public Map<String, Object> call(String function, Map<String, ?> parameters, String tid) throws JCoException {
		Context context = new Context(tid);
		if (state != JCoServerState.ALIVE) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Server " + name + " is " + state);
		}
		try {
			connections.acquire();
		} catch (InterruptedException e) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Call of " + function + " was interrupted");
		}
		try {
			JCoFunction f = repository.getFunction(function);
			if (f == null) {
				throw new JCoException(101, "JCO_ERROR_FUNCTION_NOT_FOUND", "Function " + function
						+ " is not in the repository of server " + name);
			}
			Maps.fill(f.getImportParameterList(), parameters);
			Maps.fill(f.getChangingParameterList(), parameters);
			Maps.fill(f.getTableParameterList(), parameters);
			JCoServerFunctionHandlerFactory factory = handlerFactory;
			JCoServerFunctionHandler handler = factory == null ? null : factory.getCallHandler(context, function);
			if (handler == null) {
				throw new JCoException(101, "JCO_ERROR_FUNCTION_NOT_FOUND", "Server " + name + " has no handler for "
						+ function);
			}
			if (tid == null) {
				handler.handleRequest(context, f);
				Map<String, Object> answer = new LinkedHashMap<String, Object>(Maps.of(f.getExportParameterList()));
				answer.putAll(Maps.of(f.getChangingParameterList()));
				answer.putAll(Maps.of(f.getTableParameterList()));
				return answer;
			}
			JCoServerTIDHandler tids = tidHandler;
			if (tids == null || tids.checkTID(context, tid)) {
				try {
					handler.handleRequest(context, f);
				} catch (AbapException e) {
					rollback(tids, context, tid);
					throw e;
				} catch (RuntimeException e) {
					rollback(tids, context, tid);
					throw e;
				}
				if (tids != null) {
					tids.commit(context, tid);
				}
			}
			return new LinkedHashMap<String, Object>();
		} catch (AbapException e) {
			if (tid != null) {
				report(context, e);
			}
			throw e;
		} catch (JCoException e) {
			report(context, e);
			throw e;
		} catch (RuntimeException e) {
			report(context, e);
			JCoException failure = new JCoException(101, "JCO_ERROR_SYSTEM_FAILURE", "Server " + name + ", function "
					+ function + ": " + e.getMessage());
			failure.initCause(e);
			throw failure;
		} finally {
			connections.release();
		}
	}

	private void rollback(JCoServerTIDHandler tids, Context context, String tid) {
		if (tids != null) {
			try {
				tids.rollback(context, tid);
			} catch (RuntimeException e) {
				report(context, e);
			}
		}
	}

	public void confirmTid(String tid) {
		JCoServerTIDHandler tids = tidHandler;
		if (tids != null) {
			Context context = new Context(tid);
			try {
				tids.confirmTID(context, tid);
			} catch (RuntimeException e) {
				report(context, e);
			}
		}
	}

	private void report(JCoServerContextInfo context, Exception e) {
		for (JCoServerExceptionListener listener : listeners) {
			listener.serverExceptionOccurred(this, name, context, e);
		}
	}

	@Override
	public String toString() {
		return "JCo server " + name + " (" + progId + " at " + gwhost + " " + gwserv + ", " + state + ")";
	}

	private static final class Context implements JCoServerContext {
		private final String tid;

		Context(String tid) {
			this.tid = tid;
		}

		public boolean isInTransaction() {
			return tid != null;
		}

		public String getTID() {
			return tid;
		}
	}
}
