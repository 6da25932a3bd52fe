// Stand-in for the SAP Java Connector API: source of client destination properties
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

	/** The properties of the destination, null if unknown. */
	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener listener);

	boolean supportsEvents();
}
