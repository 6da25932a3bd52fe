/*
 * Supplies JCo with client connection properties for destinations held in the landscape model.
 * Each destination name is the string form of a qualified name. initialize registers this provider
 * and a session reference provider in the JCo environment, and release unregisters the destination
 * provider. Lookups load the destination through the persistence service, except the one last
 * passed to onNewEntry, which is answered from memory. Change and delete events reach the JCo
 * listener only once one has been set.
 */
package emds.epi.graph.runtime;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.impl.adapter.sap.JCoSessionProviderFactory;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.util.LogHelper;

import java.util.Properties;

import javax.xml.namespace.QName;

public class LandscapeDestinationDataProvider implements
		DestinationDataProvider, LandscapeSupportProvider { // NO_UCD

	private DestinationDataEventListener listener;
	/**
	 * Holds the last SAP client destination given to onNewEntry. A later new entry replaces it,
	 * and it is cleared only when that same instance is deleted.
	 */
	private SapClientDestination newEntry;

	public LandscapeDestinationDataProvider() {

	}

	/**
	 * The name is parsed with QName.valueOf, so "{ns}local" yields a namespace and a local part.
	 * The reference's scenario id selects which scenario reader loads the destination. Any
	 * EpiBaseException is logged and answered with null.
	 */
	public Properties getDestinationProperties(String reference) {
		try {
			Reference<SapClientDestination> clientRef = ReferenceFactory.createReferenceFromQName(
					QName.valueOf(reference), 
					SapClientDestination.class);
			// This check comes before any persistence access, so the in-memory new entry takes
			// precedence over loading for a reference it matches.
			if (newEntry != null && newEntry.isReferencedBy(clientRef)) {
				return newEntry.getJCOConnectionProperties();
			}

			PersistenceService persistenceService = ServiceRegistry
					.getServiceInstance("PersistenceService",
							PersistenceService.class);
			ProcessScenarioReader scenario = persistenceService
					.getProcessScenarioReader(clientRef.getProcessScenarioID());
			SapClientDestination client = scenario.load(clientRef);
			return client.getJCOConnectionProperties();
			 
		} catch (EpiBaseException e) {
			LogHelper.logError("Failed to get sap destination properties", e); // NO_UCD
			// TODO handle exception!
			return null;
		}
	}

	public void setDestinationDataEventListener(
			DestinationDataEventListener listener) {
		// Stays null until JCo sets it, and until then change and delete events are skipped.
		this.listener = listener;
	}

	public boolean supportsEvents() {
		return false;
	}

	public void initialize() {
		Environment
				.registerDestinationDataProvider(this);
		Environment.registerSessionReferenceProvider(JCoSessionProviderFactory.createSessionReferenceProvider());
	}

	public void onChangeEntry(EnvironmentEntry entry) {

		if (! (entry instanceof SapClientDestination)) {
			return;
		}
		
		if (listener != null) {
			listener.updated(entry.getQualifiedName().toString());
		}
	}

	public void onDeleteEntry(EnvironmentEntry entry) {

		if (! (entry instanceof SapClientDestination)) {
			return;
		}

		if (listener != null) {
			String destinationName = entry.getQualifiedName().toString();
			try {
				// A JCo error while removing is logged, so the newEntry cleanup below still runs.
				listener.deleted(destinationName);
			} catch (JCoRuntimeException e){  // NO_UCD
				// Handled explicitly.
				// Log message will forbid if someone will try to improve this empty marker. 
				LogHelper.logError("Failed to remove sap destination", e); // NO_UCD
			}
		}

		// The comparison is by identity, so only the exact instance held as newEntry is dropped,
		// not an equal copy.
		if (entry == newEntry) {
			newEntry = null;
		}
	}

	public void onNewEntry(EnvironmentEntry entry) {

		if (entry instanceof SapClientDestination) {
			newEntry = (SapClientDestination) entry;
		}
	}

	public void release() {
		Environment.unregisterDestinationDataProvider(this);
	}

}
