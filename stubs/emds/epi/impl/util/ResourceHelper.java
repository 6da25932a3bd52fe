// Stand-in for the host platform: releases message contents
package emds.epi.impl.util;

import emds.mapping.data.StructuredValue;

public class ResourceHelper {

	/** releases the content (null: nothing to release) */
	public static void close(StructuredValue value) {
		if (value != null) {
			value.close();
		}
	}
}
