// Stand-in for the host platform: answer of a process to a synchronous inbound call
package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

public class SignalContainer {
	private final ProcessSignal processSignal;
	private final VariableContainer data;

	public SignalContainer(ProcessSignal processSignal, VariableContainer data) {
		this.processSignal = processSignal;
		this.data = data;
	}

	public ProcessSignal getProcessSignal() {
		return processSignal;
	}

	/** the answer's variables, may be null */
	public VariableContainer getData() {
		return data;
	}
}
