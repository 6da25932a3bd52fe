// Stand-in for the host platform: code run in a runtime context of its own
package emds.epi.impl.context;

public interface ContextExec {
	void executeMethod() throws Exception;
}
