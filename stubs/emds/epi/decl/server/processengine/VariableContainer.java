// Stand-in for the host platform: variables of an event or a process answer
package emds.epi.decl.server.processengine;

public interface VariableContainer {
	Object getVariable(String name);

	void setVariable(String name, Object value);

	/** the error of a failed process, null if none */
	ErrorObject getDefaultError();
}
