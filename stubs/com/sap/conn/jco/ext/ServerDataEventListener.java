// Stand-in for the SAP Java Connector API: told by a provider when server properties change
package com.sap.conn.jco.ext;

public interface ServerDataEventListener {

	void updated(String serverName);

	void deleted(String serverName);
}
