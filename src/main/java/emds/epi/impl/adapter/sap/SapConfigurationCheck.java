/*
 * Runs the JCo subsystem check from RfcConfigurationCheck when the configuration is loaded. The
 * landscape callbacks, initialize and release have empty bodies, so loading the configuration is
 * the only point where this class acts.
 */
package emds.epi.impl.adapter.sap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.graph.runtime.RfcConfigurationCheck;

/**
 * Checks the JCo subsystem needed by the SAP connection adapter
 * when the configuration is loaded.
 */
public class SapConfigurationCheck implements LandscapeSupportProvider,ConfigurableObject {

    public void initialize() throws ConfigurationException {
        
    }

    public void onChangeEntry(EnvironmentEntry entry) {
        
    }

    public void onDeleteEntry(EnvironmentEntry entry) {
        
    }

    public void onNewEntry(EnvironmentEntry entry) {
        
    }

    public void release() {
        
    }

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // Any exception from the check propagates to whoever loads the configuration.
        RfcConfigurationCheck.checkJCOSubSystem();
    }


}
