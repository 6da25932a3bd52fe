// Stand-in for the host platform: structured content of a message
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;

public interface StructuredValue {
	StructuredNode getRoot() throws EpiBaseException;

	/** releases the content; it cannot be used afterwards */
	void close();
}
