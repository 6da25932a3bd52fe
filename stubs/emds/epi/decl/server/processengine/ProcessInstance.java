// Stand-in for the host platform: instance of a process
package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ProcessInstance {
	ProcessToken getRootToken();

	/** handler fired when the action occurs (PROCESS_END: with the end signal) */
	void registerProcessAction(ProcessAction action, ProcessActionHandler handler) throws EpiBaseException;

	/** persists the instance; needs exclusive access */
	void save(boolean flag) throws EpiBaseException;
}
