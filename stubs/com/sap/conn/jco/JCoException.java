// Stand-in for the SAP Java Connector API: checked JCo exception with group and key
package com.sap.conn.jco;

public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int group;
	private final String key;

	public JCoException(int group, String key, String message) {
		super(message);
		this.group = group;
		this.key = key;
	}

	public int getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
	}
}
