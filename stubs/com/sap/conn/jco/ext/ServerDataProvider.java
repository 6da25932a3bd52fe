// Stand-in for the SAP Java Connector API: source of server properties
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {

	/** The properties of the server, null if unknown. */
	Properties getServerProperties(String serverName);

	void setServerDataEventListener(ServerDataEventListener listener);

	boolean supportsEvents();
}
