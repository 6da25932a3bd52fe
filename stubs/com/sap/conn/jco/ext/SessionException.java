// Stand-in for the SAP Java Connector API: failure of a session reference provider
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoException;

public class SessionException extends JCoException {

	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(101, "JCO_ERROR_SESSION", message);
	}
}
