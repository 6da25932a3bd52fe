// Stand-in for the host platform: maxLength facet of a simple type
package emds.mapping.type;

import java.io.Serializable;

public class MaxLengthRestriction implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int maxLength;

	public MaxLengthRestriction(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
