// Stand-in for the SAP Java Connector API: stateful sessions per (caller session, destination)
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import sapsystem.Session;

public final class JCoContext {

	// key: session id of the SessionReferenceProvider + destination name
	private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private JCoContext() {
	}

	/** Opens (or keeps) the SAP user session that later calls of this caller session on d use. */
	public static void begin(JCoDestination destination) throws JCoException {
		JCoSessionReference reference = reference();
		String key = key(reference, destination);
		synchronized (sessions) {
			if (!sessions.containsKey(key)) {
				sessions.put(key, ((DestinationImpl) destination).logon());
			}
		}
		reference.contextStarted();
	}

	/** Closes the SAP user session (its uncommitted work is lost); nothing happens if none is open. */
	public static void end(JCoDestination destination) throws JCoException {
		JCoSessionReference reference = reference();
		Session session = sessions.remove(key(reference, destination));
		if (session != null) {
			session.close();
			reference.contextFinished();
		}
	}

	/** The open stateful session of the current caller on the destination, or null. */
	static Session session(DestinationImpl destination) {
		return sessions.get(key(reference(), destination));
	}

	private static String key(JCoSessionReference reference, JCoDestination destination) {
		return reference.getID() + "\n" + ((DestinationImpl) destination).name;
	}

	private static JCoSessionReference reference() {
		SessionReferenceProvider provider = Environment.getSessionReferenceProvider();
		JCoSessionReference reference = provider == null ? null : provider.getCurrentSessionReference("");
		if (reference != null) {
			return reference;
		}
		final String id = "thread-" + Thread.currentThread().getId();
		return new JCoSessionReference() {
			public String getID() {
				return id;
			}

			public void contextStarted() {
			}

			public void contextFinished() {
			}
		};
	}
}
