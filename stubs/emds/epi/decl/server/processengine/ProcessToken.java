// Stand-in for the host platform: token of a process instance with its internal variables
package emds.epi.decl.server.processengine;

public interface ProcessToken {
	boolean hasInternalVariable(String name);

	void setInternalVariable(String name, Object value);

	/** the stored object itself, null if none */
	Object getInternalVariable(String name);
}
