// Stand-in for the host platform: landscape entry (connection settings) of a scenario
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

/** Subclasses keep their own settings and exchange them with the landscape editor as value lists. */
public abstract class EnvironmentEntry extends ScenarioElement {
	private static final long serialVersionUID = 1L;

	private String entryTypeName;

	public EnvironmentEntry(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	@Override
	public Reference<EnvironmentEntry> getReference() {
		return new Reference<EnvironmentEntry>(getQualifiedName());
	}

	/** true if the reference designates this entry */
	public boolean isReferencedBy(Reference<?> reference) {
		return reference != null && getQualifiedName().equals(reference.getQualifiedName());
	}

	public String getEntryTypeName() {
		return entryTypeName;
	}

	public void setEntryTypeName(String entryTypeName) {
		this.entryTypeName = entryTypeName;
	}

	/** copies the base state (name, entry type) to target; subclasses add their settings */
	public void copyState(EnvironmentEntry target) throws EpiBaseException {
		target.setName(getName());
		target.setEntryTypeName(entryTypeName);
	}

	/** fills the landscape editor's value list */
	public abstract void intAddProperties(List<LandscapeEntryValue> data) throws EpiBaseException;

	/** takes the values back from the landscape editor */
	public abstract void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException;

	/** moves references held by this entry into the given scenario (base holds none) */
	public void changeReferences(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
	}

	/** the editor values of this entry (host side, calls intAddProperties) */
	public List<LandscapeEntryValue> getProperties() throws EpiBaseException {
		List<LandscapeEntryValue> data = new ArrayList<LandscapeEntryValue>();
		intAddProperties(data);
		return data;
	}

	/** takes edited values (host side, calls intSetProperties) */
	public void setProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
		intSetProperties(properties, mode);
	}
}
