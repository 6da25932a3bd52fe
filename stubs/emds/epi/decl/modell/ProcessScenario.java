// Stand-in for the host platform: a process scenario being edited
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

public interface ProcessScenario extends ProcessScenarioReader {
	String getIdentifier();

	/** elements that are instances of type, in creation order */
	<T extends ScenarioElement> List<T> getElements(Class<T> type);

	/** new element of that class, added to the scenario */
	<T extends ScenarioElement> T create(Class<T> type) throws EpiBaseException;

	/** the base group of an element kind (e.g. "MessageType") */
	ScenarioElement getBaseGroup(String groupType, Class<?> elementClass) throws EpiBaseException;

	ScenarioElementInfo getElementInfo(Reference<?> reference) throws EpiBaseException;

	/** persists a new or changed element */
	void store(ScenarioElement element) throws EpiBaseException;
}
