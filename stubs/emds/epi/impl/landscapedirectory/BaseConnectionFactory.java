// Stand-in for the host platform: base class of connection factories
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.ConnectionFactory;

public abstract class BaseConnectionFactory implements ConnectionFactory {
	protected EnvironmentEntry environmentEntry;
	private boolean supportsDynamicOverwrite;

	public BaseConnectionFactory(EnvironmentEntry environmentEntry) {
		this.environmentEntry = environmentEntry;
	}

	public EnvironmentEntry getEntry() {
		return environmentEntry;
	}

	public void setSupportsDynamicOverwrite(boolean supportsDynamicOverwrite) {
		this.supportsDynamicOverwrite = supportsDynamicOverwrite;
	}

	/** true if the entry's settings may be overwritten at run time */
	public boolean isSupportsDynamicOverwrite() {
		return supportsDynamicOverwrite;
	}

	public abstract void testEntry() throws EpiBaseException;
}
