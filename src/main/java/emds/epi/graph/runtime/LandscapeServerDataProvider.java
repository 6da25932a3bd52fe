/*
 * Supplies JCo with server properties for SAP server destinations in the landscape model, looked
 * up by the string form of their qualified name. Each request loads the destination again through
 * the persistence service. Nothing is cached, and onNewEntry has no effect. initialize registers
 * the provider with the JCo environment and release unregisters it. Change and delete events go to
 * the JCo listener once one is set.
 */
package emds.epi.graph.runtime;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.util.LogHelper;

import java.util.Properties;

import javax.xml.namespace.QName;

public class LandscapeServerDataProvider implements ServerDataProvider,
		LandscapeSupportProvider {

	private ServerDataEventListener listener;

	public LandscapeServerDataProvider() {
	}

	public Properties getServerProperties(String reference) {
		// Parsing happens outside the try, so a malformed or null name raises an exception to the
		// caller instead of becoming null.
		Reference<SapServerDestination> serverRef = ReferenceFactory
				.createReferenceFromQName(
						QName.valueOf(reference),
						SapServerDestination.class);

		try {
			PersistenceService persistenceService = ServiceRegistry
					.getServiceInstance("PersistenceService",
							PersistenceService.class);
			ProcessScenarioReader scenario = persistenceService
					.getProcessScenarioReader(serverRef.getProcessScenarioID());
			SapServerDestination destination = scenario.load(serverRef);
			return destination.getServerProperties();
		} catch (Exception e) {
			LogHelper.logError("Failed to get sap server properties", e); // NO_UCD
			// TODO handle exception!
			return null;
		}

	}

	public void setServerDataEventListener(ServerDataEventListener listener) {
		this.listener = listener;
	}

	public boolean supportsEvents() {
		return true;
	}

	public void initialize() {
		Environment.registerServerDataProvider(this);
	}

	public void onChangeEntry(EnvironmentEntry entry) {
		if (! (entry instanceof SapServerDestination)) {
			return;
		}
		
		if (listener != null) {
			listener.updated(entry.getQualifiedName().toString());
		}
	}

	public void onDeleteEntry(EnvironmentEntry entry) {
		if (! (entry instanceof SapServerDestination)) {
			return;
		}
		if (listener != null) {
			try {
				// A JCo error while removing is swallowed here without any logging.
				listener.deleted(entry.getQualifiedName().toString());
			} catch (JCoRuntimeException e) { // NO_UCD
				// Deliberately ignored.
			}
		}
	}

	public void onNewEntry(EnvironmentEntry entry) {
	}

	public void release() {
		Environment.unregisterServerDataProvider(this);
	}

}
