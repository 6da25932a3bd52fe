// Stand-in for the SAP Java Connector API: told by a provider when destination properties change
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

	void updated(String destinationName);

	void deleted(String destinationName);
}
