// Stand-in SAP system: a logged-on user session with its unit of work
package sapsystem;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

public final class Session {

	private final SapSystem system;
	final String client;
	final String user;
	// unit of work: orders created but not yet committed, by order number
	private final Map<String, Map<String, Object>> work = new LinkedHashMap<String, Map<String, Object>>();
	private boolean open = true;

	Session(SapSystem system, String client, String user) {
		this.system = system;
		this.client = client;
		this.user = user;
	}

	public SapSystem getSystem() {
		return system;
	}

	/** Runs the function in this session: reads its import, changing and table values, writes the results into it. */
	public synchronized void execute(JCoFunction function) throws JCoException {
		check();
		system.run(this, function);
		system.answer();
	}

	/** Transactional call: runs at most once per TID until confirmed, then commits (qRFC: queue != null). */
	public synchronized void execute(JCoFunction function, String tid, String queue) throws JCoException {
		check();
		system.runTransactional(this, function, tid, queue);
		system.answer();
	}

	/** Logs off; uncommitted work is dropped. */
	public synchronized void close() {
		work.clear();
		open = false;
	}

	private void check() throws JCoException {
		if (!open || !system.isRunning()) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Connection to SAP system " + system.getSid()
					+ (open ? " lost: the system was stopped" : " already closed"));
		}
	}

	void addOrder(String number, Map<String, Object> order) {
		work.put(number, order);
	}

	int commit() {
		int n = work.size();
		for (Map.Entry<String, Map<String, Object>> e : work.entrySet()) {
			system.storeOrder(e.getKey(), e.getValue());
		}
		work.clear();
		return n;
	}

	int rollback() {
		int n = work.size();
		work.clear();
		return n;
	}
}
