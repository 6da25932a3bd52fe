// Stand-in for the host platform: element of a process scenario
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

/** Identified by scenario id + element id; its qualified name is {scenarioId}id. */
public abstract class ScenarioElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String processScenarioID;
	private final long id;
	private String name;

	protected ScenarioElement(String processScenarioID, long id) {
		this.processScenarioID = processScenarioID;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public QName getQualifiedName() {
		return new QName(processScenarioID, String.valueOf(id));
	}

	public Reference<? extends ScenarioElement> getReference() {
		return new Reference<ScenarioElement>(getQualifiedName());
	}

	/** adds the references this element uses (entries may be null for unset references) */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	/** takes over the state of the same element of another scenario */
	public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
		setName(other.getName());
	}

	/** rewrites the references this element holds after a copy or import */
	public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator)
			throws EpiBaseException {
	}

	@Override
	public String toString() {
		return name != null ? name : getQualifiedName().toString();
	}
}
