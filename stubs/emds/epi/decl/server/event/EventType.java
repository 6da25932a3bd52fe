// Stand-in for the host platform: type of a logged event
package emds.epi.decl.server.event;

public enum EventType {
	ERROR, WARNING, INFO
}
