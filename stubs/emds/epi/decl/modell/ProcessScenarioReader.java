// Stand-in for the host platform: read access to a process scenario
package emds.epi.decl.modell;

public interface ProcessScenarioReader {
	/** the element designated by the reference, or null if the scenario has none */
	<T extends ScenarioElement> T load(Reference<T> reference);
}
