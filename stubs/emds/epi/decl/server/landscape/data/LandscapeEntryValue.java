// Stand-in for the host platform: one value row of the landscape editor
package emds.epi.decl.server.landscape.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LandscapeEntryValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/** value kinds: plain text and choice (with options) */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_CHOICE = 2;

	private final String name;
	private String value;
	private final String description;
	private final int type;
	private final List<EntryOption> options;
	private final boolean encrypted;

	public LandscapeEntryValue(String name, String value, String description, int type, List<EntryOption> options,
			boolean encrypted) {
		this.name = name;
		this.value = value;
		this.description = description;
		this.type = type;
		this.options = options == null ? new ArrayList<EntryOption>() : options;
		this.encrypted = encrypted;
	}

	public LandscapeEntryValue(String name, String value, String description, int type, boolean encrypted) {
		this(name, value, description, type, null, encrypted);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public List<EntryOption> getOptions() {
		return options;
	}

	/** true for secret values (shown masked) */
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public String toString() {
		return name + "=" + (encrypted ? "***" : value);
	}
}
