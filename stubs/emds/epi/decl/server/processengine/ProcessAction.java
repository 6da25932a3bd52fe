// Stand-in for the host platform: point in a process life at which registered handlers are fired
package emds.epi.decl.server.processengine;

public enum ProcessAction {
	/** the process instance has ended */
	PROCESS_END
}
