// Stand-in for the SAP Java Connector API: ABAP exception raised by a function (key + message)
package com.sap.conn.jco;

public class AbapException extends JCoException {

	private static final long serialVersionUID = 1L;

	public AbapException(String key, String message) {
		super(104, key, message);
	}
}
