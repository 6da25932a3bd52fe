// Stand-in for the host platform: option of a choice value in the landscape editor
package emds.epi.decl.server.landscape.data;

import java.io.Serializable;

public class EntryOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String label;
	private final String value;

	public EntryOption(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
