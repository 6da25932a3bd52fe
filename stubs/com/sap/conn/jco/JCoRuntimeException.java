// Stand-in for the SAP Java Connector API: unchecked JCo exception with group and key
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int group;
	private final String key;

	public JCoRuntimeException(int group, String key, String message) {
		this(group, key, message, null);
	}

	public JCoRuntimeException(int group, String key, String message, Throwable cause) {
		super(message, cause);
		this.group = group;
		this.key = key;
	}

	public int getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}
}
