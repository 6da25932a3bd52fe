/*
 * Tests whether an SAP system is reachable for an environment entry. testEntry looks up a JCo
 * destination by the entry reference's qualified name and pings it, and turns each failure into an
 * exception for the caller.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.impl.landscapedirectory.BaseConnectionFactory;

public class SAPClientConnectionFactory extends BaseConnectionFactory {

	public SAPClientConnectionFactory(EnvironmentEntry environmentEntry) throws EpiBaseException {
		super(environmentEntry);
		// Turns off dynamic overwrite in BaseConnectionFactory for every SAP client factory.
		setSupportsDynamicOverwrite(false);
	}

	public void testEntry() throws EpiBaseException {

		String registeredName = environmentEntry.getReference().getQualifiedName().toString();
		
		try {
			JCoDestination destination = JCoDestinationManager.getDestination(registeredName);
			destination.ping();
		}
		catch (JCoException jcoe) {
			// Only a JCO_ERROR_RESOURCE whose message contains "SAP_Connection_Test" becomes a
			// ConfigurationException; that substring is part of the fixed name
			// SAPClientPanelDescriptor.getEntry gives its test entry. Any other key, or a null
			// message, falls through to the TechnicalException.
			if ("JCO_ERROR_RESOURCE".equals(jcoe.getKey())) {
				
				String detailMessage = jcoe.getMessage();
				
				if (detailMessage != null && detailMessage.contains("SAP_Connection_Test")) {
					throw new ConfigurationException("Probably jco is not activated");	
				}
			}
			throw new TechnicalException("Failed to connect to SAP System", jcoe, false);
		}

		catch (Exception e) {
			throw new TechnicalException("Failed to connect to SAP System", e, false);
		}
	}

}
