// Stand-in for the host platform: operation of a channel's service interface
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceOperation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String interfaceName;
	private ServiceExchangePattern pattern;
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	public ServiceOperation(String interfaceName, ServiceExchangePattern pattern, List<Parameter> parameters) {
		this.interfaceName = interfaceName;
		init(pattern, parameters);
	}

	/** replaces pattern and parameters (null = none) */
	public void init(ServiceExchangePattern pattern, List<Parameter> parameters) {
		this.pattern = pattern;
		this.parameters.clear();
		if (parameters != null) {
			this.parameters.addAll(parameters);
		}
	}

	public ServiceOperation copy() {
		return new ServiceOperation(interfaceName, pattern, parameters);
	}

	@Override
	public String toString() {
		return interfaceName + " " + pattern + " " + parameters;
	}
}
