// Stand-in SAP system: an in-process SAP system started from a data file (see SapSystemLoader)
package sapsystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

public final class SapSystem {

	/** Longest wait for the answer of a registered program (its handlers may block for 25 s). */
	public static final long CALL_TIMEOUT_SECONDS = 60;

	private static final List<SapSystem> running = new CopyOnWriteArrayList<SapSystem>();

	final String sid;
	final String ashost;
	final String sysnr;
	final String mshost;
	final String group;
	final String gwhost;
	final String gwserv;
	final List<String> languages;
	final List<String[]> users;
	final Map<String, FunctionDef> functions;
	final List<IdocType> idocTypes;
	final List<Map<String, Object>> controlRecord;

	private volatile boolean up;
	private volatile boolean loseAnswer;
	private final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	private int lastOrderNumber;
	private final Set<String> openTids = new HashSet<String>();
	private final List<String> executedTids = new ArrayList<String>();
	private final Map<String, List<String>> queues = new HashMap<String, List<String>>();
	private final Map<String, Program> programs = new ConcurrentHashMap<String, Program>();

	SapSystem(Map<String, String> settings, List<String> languages, List<String[]> users,
			Map<String, FunctionDef> functions, List<IdocType> idocTypes, List<Map<String, Object>> controlRecord) {
		sid = settings.get("sid");
		ashost = settings.get("ashost");
		sysnr = settings.get("sysnr");
		mshost = settings.get("mshost");
		group = settings.get("group");
		gwhost = settings.get("gwhost");
		gwserv = settings.get("gwserv");
		this.languages = languages;
		this.users = users;
		this.functions = functions;
		this.idocTypes = idocTypes;
		this.controlRecord = controlRecord;
	}

	// ---- start, stop, find

	/** Starts a system from its data file; its addresses must not be in use by a running system. */
	public static SapSystem start(File dataFile) throws IOException {
		InputStream in = new FileInputStream(dataFile);
		try {
			return start(in);
		} finally {
			in.close();
		}
	}

	public static SapSystem start(InputStream data) throws IOException {
		SapSystem system = SapSystemLoader.load(data);
		synchronized (running) {
			if (lookup(system.ashost, system.sysnr) != null || lookupGateway(system.gwhost, system.gwserv) != null) {
				throw new IllegalStateException("Another SAP system runs at " + system.ashost + " " + system.sysnr
						+ " or gateway " + system.gwhost + " " + system.gwserv);
			}
			system.up = true;
			running.add(system);
		}
		return system;
	}

	/** Stops the system: it can no longer be reached, and registered programs are dropped. */
	public void stop() {
		up = false;
		running.remove(this);
		programs.clear();
	}

	public boolean isRunning() {
		return up;
	}

	public String getSid() {
		return sid;
	}

	/** The running system with this application server and system number, or null. */
	public static SapSystem lookup(String ashost, String sysnr) {
		for (SapSystem s : running) {
			if (s.ashost.equalsIgnoreCase(ashost) && s.sysnr.equals(sysnr)) {
				return s;
			}
		}
		return null;
	}

	/** The running system with this message server, system id and logon group, or null. */
	public static SapSystem lookupGroup(String mshost, String sid, String group) {
		for (SapSystem s : running) {
			if (s.mshost.equalsIgnoreCase(mshost) && s.sid.equalsIgnoreCase(sid) && s.group.equalsIgnoreCase(group)) {
				return s;
			}
		}
		return null;
	}

	/** The running system with this gateway host and service, or null. */
	public static SapSystem lookupGateway(String gwhost, String gwserv) {
		for (SapSystem s : running) {
			if (s.gwhost.equalsIgnoreCase(gwhost) && s.gwserv.equalsIgnoreCase(gwserv)) {
				return s;
			}
		}
		return null;
	}

	// ---- client side (used by JCo)

	/** Logs on; wrong client, user, password or language: JCO_ERROR_LOGON_FAILURE. */
	public Session logon(String client, String user, String password, String language) throws JCoException {
		checkRunning();
		String lang = language == null ? "" : language.trim().toUpperCase();
		if (lang.length() > 0 && !languages.contains(lang) && !(lang.length() == 1 && firstLetters().contains(lang))) {
			throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", "Language " + language + " is not installed in system " + sid);
		}
		for (String[] u : users) {
			if (u[0].equals(client.trim()) && u[1].equalsIgnoreCase(user.trim()) && u[2].equals(password)) {
				return new Session(this, u[0], u[1]);
			}
		}
		throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", "Name or password is incorrect (user " + user
				+ ", client " + client + ", system " + sid + ")");
	}

	private List<String> firstLetters() {
		List<String> letters = new ArrayList<String>();
		for (String l : languages) {
			letters.add(l.substring(0, 1));
		}
		return letters;
	}

	/** Definition of a function module, null if the system has none of that name. */
	public FunctionDef getFunction(String name) {
		return functions.get(name);
	}

	public String createTid() throws JCoException {
		checkRunning();
		// The TID has the 24 characters of an SAP TID, but here they are random hex digits,
		// whereas SAP builds a TID from the host, process, time and a counter.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}

	/** After confirmation the TID may run again (as a new transaction). */
	public void confirmTid(String tid) throws JCoException {
		checkRunning();
		synchronized (openTids) {
			openTids.remove(tid);
		}
	}

	/** TIDs of the transactional calls run so far, in order. */
	public List<String> getExecutedTids() {
		synchronized (openTids) {
			return new ArrayList<String>(executedTids);
		}
	}

	/** TIDs run in a qRFC queue, in order. */
	public List<String> getQueue(String queueName) {
		synchronized (openTids) {
			List<String> queue = queues.get(queueName);
			return queue == null ? new ArrayList<String>() : new ArrayList<String>(queue);
		}
	}

	/** Numbers of the committed orders (Z_BAPI_ORDER_CREATE). */
	public synchronized List<String> getOrderNumbers() {
		return new ArrayList<String>(orders.keySet());
	}

	/** A committed order by parameter name (import and table parameters of its create call), or null. */
	public synchronized Map<String, Object> getOrder(String orderNumber) {
		Map<String, Object> order = orders.get(orderNumber);
		return order == null ? null : Collections.unmodifiableMap(order);
	}

	/** The line breaks after the next call has run: its caller gets no answer (JCO_ERROR_COMMUNICATION). */
	public void loseNextAnswer() {
		loseAnswer = true;
	}

	void answer() throws JCoException {
		if (loseAnswer) {
			loseAnswer = false;
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Connection to SAP system " + sid
					+ " lost before the answer arrived");
		}
	}

	private void checkRunning() throws JCoException {
		if (!up) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "SAP system " + sid + " is not running");
		}
	}

	void run(Session session, JCoFunction function) throws JCoException {
		if (!functions.containsKey(function.getName())) {
			throw new JCoException(101, "JCO_ERROR_FUNCTION_NOT_FOUND", "Function module " + function.getName()
					+ " does not exist in system " + sid);
		}
		try {
			Functions.run(this, session, function);
		} catch (RuntimeException e) {
			JCoException failure = new JCoException(101, "JCO_ERROR_SYSTEM_FAILURE", "Function module "
					+ function.getName() + " failed in system " + sid + ": " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	void runTransactional(Session session, JCoFunction function, String tid, String queue) throws JCoException {
		if (tid == null || tid.trim().length() == 0) {
			throw new JCoException(101, "JCO_ERROR_ILLEGAL_TID", "A transactional call needs a TID");
		}
		synchronized (openTids) {
			if (openTids.contains(tid)) {
				return;
			}
			run(session, function);
			session.commit();
			openTids.add(tid);
			executedTids.add(tid);
			if (queue != null) {
				List<String> q = queues.get(queue);
				if (q == null) {
					q = new ArrayList<String>();
					queues.put(queue, q);
				}
				q.add(tid);
			}
		}
	}

	synchronized String nextOrderNumber() {
		return String.format("%010d", ++lastOrderNumber);
	}

	synchronized void storeOrder(String number, Map<String, Object> order) {
		orders.put(number, order);
	}

	String describe(Session session) {
		return "SAP system " + sid + " on " + ashost + " (system number " + sysnr + "), client " + session.client
				+ ", user " + session.user;
	}

	// ---- server side: programs registered at the gateway

	/** A program (JCo server) registers under its program id; a later registration replaces it. */
	public void registerProgram(String progId, Program program) throws JCoException {
		checkRunning();
		programs.put(progId, program);
	}

	public void unregisterProgram(String progId, Program program) {
		programs.remove(progId, program);
	}

	/** Calls a function on a registered program as SAP would (own thread); returns export, changing and table values. */
	public Map<String, Object> call(String progId, String function, Map<String, ?> parameters) throws JCoException {
		return dispatch(progId, function, parameters, null);
	}

	/** Transactional call with a TID (checkTID, handler, commit or rollback); confirms the TID when it succeeded. */
	public void callTransactional(String progId, String function, Map<String, ?> parameters, String tid)
			throws JCoException {
		dispatch(progId, function, parameters, tid);
		Program program = programs.get(progId);
		if (program != null) {
			program.confirmTid(tid);
		}
	}

	private Map<String, Object> dispatch(final String progId, final String function, final Map<String, ?> parameters,
			final String tid) throws JCoException {
		checkRunning();
		final Program program = programs.get(progId);
		if (program == null) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Program " + progId
					+ " is not registered at gateway " + gwhost + " " + gwserv);
		}
		FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() throws Exception {
				return program.call(function, parameters == null ? new HashMap<String, Object>() : parameters, tid);
			}
		});
		Thread thread = new Thread(task, "SAP " + sid + " calls " + progId + " " + function);
		thread.setDaemon(true);
		thread.start();
		try {
			return task.get(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof JCoException) {
				throw (JCoException) e.getCause();
			}
			JCoException failure = new JCoException(101, "JCO_ERROR_SYSTEM_FAILURE", String.valueOf(e.getCause()));
			failure.initCause(e.getCause());
			throw failure;
		} catch (TimeoutException e) {
			thread.interrupt();
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Program " + progId + " did not answer " + function
					+ " within " + CALL_TIMEOUT_SECONDS + " s");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Call of " + function + " was interrupted");
		}
	}

	@Override
	public String toString() {
		return "SAP system " + sid;
	}
}
