// Stand-in for the host platform: plug-in side of the landscape (told of entry changes)
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.EnvironmentEntry;

public interface LandscapeSupportProvider {
	void initialize() throws ConfigurationException;

	void onNewEntry(EnvironmentEntry entry);

	void onChangeEntry(EnvironmentEntry entry);

	void onDeleteEntry(EnvironmentEntry entry);

	void release();
}
