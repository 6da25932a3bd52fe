// Stand-in for the host platform: action of a logged event
package emds.epi.decl.server.event;

public enum EventAction {
	UNDEFINED
}
