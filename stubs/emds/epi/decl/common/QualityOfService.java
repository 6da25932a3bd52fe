// Stand-in for the host platform: quality of service of a call or process
package emds.epi.decl.common;

import java.io.Serializable;

/**
 * Equality goes by name only, so new instances match same-named constants.
 */
public class QualityOfService implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final QualityOfService BEST_EFFORT = new QualityOfService("BEST_EFFORT");
	public static final QualityOfService EXACTLY_ONCE = new QualityOfService("EXACTLY_ONCE");
	public static final QualityOfService EXACTLY_ONCE_IN_ORDER = new QualityOfService("EXACTLY_ONCE_IN_ORDER");

	private final String name;

	public QualityOfService(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QualityOfService && ((QualityOfService) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
