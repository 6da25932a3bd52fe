// Stand-in for the host platform: the page that edits a landscape entry
package emds.epi.graph.dialogs;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;

public abstract class EntryPanelDescriptor extends LinkedPanelDescriptor {

	public EntryPanelDescriptor(String id) {
		super(id);
	}

	/** a throw-away entry built from the current fields (for connection tests) */
	public abstract EnvironmentEntry getEntry();

	/** binds the page to the edited entry; called before onActivate */
	public abstract void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario);
}
