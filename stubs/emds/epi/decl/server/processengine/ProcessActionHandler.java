// Stand-in for the host platform: handler registered on a process instance for a process action
package emds.epi.decl.server.processengine;

import java.io.Serializable;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ProcessActionHandler extends Serializable {
	void onProcessActionOccured(ProcessInstance processInstance, ProcessAction action,
			VariableContainer messageResponse, ProcessSignal signalType, boolean isDeploymentOP)
			throws EpiBaseException;

	/** false: not fired on un- or redeployment of the domain */
	boolean isRelevantOnUnOrReDeployment();
}
