// Stand-in for the host platform: process engine keeping the process instances
package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ProcessEngine {
	/** the instance, locked for the current runtime context until it ends; null if unknown or ended */
	ProcessInstance getExclusiveAccessToProcessInstance(ProcessReference reference) throws EpiBaseException;

	/** the reference of the running process with that identifier, null if there is none */
	ProcessReference createProcessReferenceFromExtID(String processIdentifier) throws EpiBaseException;
}
