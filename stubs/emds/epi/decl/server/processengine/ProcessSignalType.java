// Stand-in for the host platform: kind of a process signal
package emds.epi.decl.server.processengine;

public enum ProcessSignalType {
	SUCESS,
	ERROR
}
