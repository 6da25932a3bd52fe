// Stand-in for the SAP Java Connector API: client destination that finds and logs on to the stand-in SAP system
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import sapsystem.FunctionDef;
import sapsystem.SapSystem;
import sapsystem.Session;

final class DestinationImpl implements JCoDestination {

	final String name;
	final Properties properties;
	private final Repository repository = new Repository();

	DestinationImpl(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	private String property(String key) {
		String value = properties.getProperty(key);
		return value == null ? "" : value.trim();
	}

	/** The SAP system addressed by the properties (direct or load balanced). */
	SapSystem system() throws JCoException {
		String ashost = property("jco.client.ashost");
		String mshost = property("jco.client.mshost");
		SapSystem system;
		String where;
		if (ashost.length() > 0) {
			system = SapSystem.lookup(ashost, property("jco.client.sysnr"));
			where = "application server " + ashost + " system number " + property("jco.client.sysnr");
		} else if (mshost.length() > 0) {
			system = SapSystem.lookupGroup(mshost, property("jco.client.r3name"), property("jco.client.group"));
			where = "message server " + mshost + " system " + property("jco.client.r3name") + " group "
					+ property("jco.client.group");
		} else {
			throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Destination " + name
					+ " has neither jco.client.ashost nor jco.client.mshost");
		}
		if (system == null) {
			throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Connect to SAP system failed for destination "
					+ name + ": no SAP system at " + where);
		}
		return system;
	}

	/** Connects and logs on: a new SAP user session. */
	Session logon() throws JCoException {
		return system().logon(property("jco.client.client"), property("jco.client.user"),
				properties.getProperty("jco.client.passwd", ""), property("jco.client.lang"));
	}

	void execute(FunctionImpl function, String tid, String queue) throws JCoException {
		FunctionImpl sent = function.request();
		if (tid == null) {
			Session stateful = JCoContext.session(this);
			if (stateful != null) {
				stateful.execute(sent);
			} else {
				Session session = logon();
				try {
					session.execute(sent);
				} finally {
					session.close();
				}
			}
			function.takeResult(sent);
		} else {
			Session session = logon();
			try {
				session.execute(sent, tid, queue);
			} finally {
				session.close();
			}
		}
	}

	public JCoRepository getRepository() throws JCoException {
		return repository;
	}

	public void ping() throws JCoException {
		logon().close();
	}

	public String createTID() throws JCoException {
		return system().createTid();
	}

	public void confirmTID(String tid) throws JCoException {
		system().confirmTid(tid);
	}

	@Override
	public String toString() {
		return "destination " + name;
	}

	/** Function metadata read from the SAP system, cached by name until clear(). */
	private final class Repository implements JCoRepository {
		private final Map<String, FunctionImpl.Template> cache = new HashMap<String, FunctionImpl.Template>();
		// the system the cache was read from; another (restarted) system gets a fresh cache
		private SapSystem source;

		public synchronized JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
			String key = functionName.trim().toUpperCase(Locale.ROOT);
			Session session = logon();
			session.close();
			if (session.getSystem() != source) {
				cache.clear();
				source = session.getSystem();
			}
			FunctionImpl.Template template = cache.get(key);
			if (template == null) {
				FunctionDef def = source.getFunction(key);
				if (def == null) {
					return null;
				}
				template = new FunctionImpl.Template(def);
				cache.put(key, template);
			}
			return template;
		}

		public JCoFunction getFunction(String functionName) throws JCoException {
			FunctionImpl.Template template = (FunctionImpl.Template) getFunctionTemplate(functionName);
			return template == null ? null : new FunctionImpl(template);
		}

		public synchronized void clear() {
			cache.clear();
		}

		@Override
		public String toString() {
			return "repository of " + name;
		}
	}
}
