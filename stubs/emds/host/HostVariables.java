// Stand-in for the host platform: variable container of events and process answers
package emds.host;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;

public class HostVariables implements VariableContainer, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private ErrorObject defaultError;

	@Override
	public synchronized Object getVariable(String name) {
		return variables.get(name);
	}

	@Override
	public synchronized void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	@Override
	public ErrorObject getDefaultError() {
		return defaultError;
	}

	public void setDefaultError(ErrorObject defaultError) {
		this.defaultError = defaultError;
	}
}
