// Stand-in for the host platform: creates and changes the service interface of a channel
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceOperation;
import emds.util.type.Parameter;

import java.util.List;

public class ServiceInterfaceUtil {
	private final ProcessScenario scenario;

	public ServiceInterfaceUtil(ProcessScenario scenario) {
		this.scenario = scenario;
	}

	public ProcessScenario getScenario() {
		return scenario;
	}

	/**
	 * Gives the channel its default interface: one operation of the given pattern and parameters
	 * (null = none); an existing one is replaced only if overwrite is true.
	 */
	public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String interfaceName,
			boolean overwrite, List<Parameter> params) throws EpiBaseException {
		if (channel.getDefaultOperation() == null || overwrite) {
			channel.setDefaultOperation(new ServiceOperation(interfaceName, pattern, params));
		}
	}

	/** replaces the operation's pattern and parameters */
	public void reInitInterface(ServiceOperation operation, ServiceExchangePattern pattern, List<Parameter> params)
			throws EpiBaseException {
		if (operation == null) {
			throw new ConfigurationException("The channel has no default service interface");
		}
		operation.init(pattern, params);
	}
}
