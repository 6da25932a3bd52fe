// Stand-in for the host platform: the ordered pages of a wizard
package emds.epi.graph.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultPanelSet {
	private final List<LinkedPanelDescriptor> panels = new ArrayList<LinkedPanelDescriptor>();

	public void add(LinkedPanelDescriptor panel) {
		panels.add(panel);
	}

	public List<LinkedPanelDescriptor> getPanels() {
		return Collections.unmodifiableList(panels);
	}
}
