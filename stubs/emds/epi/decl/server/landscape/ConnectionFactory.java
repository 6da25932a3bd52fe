// Stand-in for the host platform: connection factory of a landscape entry
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;

public interface ConnectionFactory {
	/** the landscape entry the factory was made for */
	EnvironmentEntry getEntry() throws EpiBaseException;

	/** the host's "test connection" */
	void testEntry() throws EpiBaseException;
}
