// Stand-in for the host platform: the host's named dialog windows
package emds.epi.graph;

public enum PositionedWindow {
	IMPORT_RFC, IMPORT_IDOC
}
