// Stand-in for the host platform: signal with which a process (or a process answer) ends
package emds.epi.decl.server.processengine;

import java.io.Serializable;

public class ProcessSignal implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the successful end; compared by identity */
	public static final ProcessSignal SUCCESS = new ProcessSignal("SUCCESS", ProcessSignalType.SUCESS);
	public static final ProcessSignal ERROR = new ProcessSignal("ERROR", ProcessSignalType.ERROR);

	private final String name;
	private final ProcessSignalType signalType;

	public ProcessSignal(String name, ProcessSignalType signalType) {
		this.name = name;
		this.signalType = signalType;
	}

	public String getName() {
		return name;
	}

	public ProcessSignalType getSignalType() {
		return signalType;
	}

	@Override
	public String toString() {
		return name;
	}
}
