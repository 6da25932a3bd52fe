// Stand-in for the host platform: channel configuration of a scenario
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

public abstract class Channel extends ScenarioElement {
	private static final long serialVersionUID = 1L;

	private ServiceOperation defaultOperation;

	public Channel(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	@Override
	public Reference<Channel> getReference() {
		return new Reference<Channel>(getQualifiedName());
	}

	/** the host calls it once on a newly created channel */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
	}

	public boolean supportsCopy() {
		return false;
	}

	/** copies the base state (name, default operation) to target */
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		target.setName(getName());
		target.defaultOperation = defaultOperation == null ? null : defaultOperation.copy();
	}

	/** the operation of the default service interface (null before onCreation) */
	public ServiceOperation getDefaultOperation() {
		return defaultOperation;
	}

	public void setDefaultOperation(ServiceOperation defaultOperation) {
		this.defaultOperation = defaultOperation;
	}
}
