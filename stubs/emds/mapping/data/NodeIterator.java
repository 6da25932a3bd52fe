// Stand-in for the host platform: iterator over message nodes
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;

public interface NodeIterator {
	boolean hasNext() throws EpiBaseException;

	StructuredNode next() throws EpiBaseException;
}
