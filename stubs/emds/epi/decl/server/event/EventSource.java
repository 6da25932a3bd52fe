// Stand-in for the host platform: source of a logged event
package emds.epi.decl.server.event;

public enum EventSource {
	CHANNEL_INSTANCE, PROCESS_ENGINE
}
