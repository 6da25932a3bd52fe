// Stand-in for the host platform: parameter of a service operation
package emds.util.type;

import java.io.Serializable;

public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UsagePattern {
		INPUT, OUTPUT, INPUT_OUTPUT
	}

	private final String name;
	private final SimpleType type;
	private final UsagePattern usage;

	public Parameter(String name, SimpleType type, UsagePattern usage) {
		this.name = name;
		this.type = type;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public SimpleType getType() {
		return type;
	}

	public UsagePattern getUsage() {
		return usage;
	}

	@Override
	public String toString() {
		return name + ":" + type + ":" + usage;
	}
}
