/*
 * JCo destination data provider for the RFC import GUI that serves connection properties for one
 * SapClientDestination. When JCo asks for the destination's qualified name, it loads the
 * destination from the scenario and returns its JCo connection properties; any other name gets
 * null. The event listener JCo hands over is only stored.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.sap.SapClientDestination;

import java.util.Properties;

public class RfcGuiDestinationDataProvider implements DestinationDataProvider {
	
	DestinationDataEventListener eventListener;
	Reference<SapClientDestination> sapDestination;
	ProcessScenarioReader processScenario;
	
	public RfcGuiDestinationDataProvider(Reference<SapClientDestination> sapDestination, ProcessScenarioReader processScenario){
		this.sapDestination = sapDestination;
		this.processScenario = processScenario;
	}

	public Properties getDestinationProperties(String destination) {
		// The name must equal the qualified-name string that RfcImportWizard passes to
		// JCoDestinationManager.getDestination, otherwise JCo gets no properties for it.
		if (destination.equals(sapDestination.getQualifiedName().toString())){
			SapClientDestination	sapClient = processScenario.load(this.sapDestination);
			return sapClient.getJCOConnectionProperties();
		}
		// Null tells JCo that this provider has no data for the requested destination.
		return null;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public boolean supportsEvents() {
		return true;
	}

}
