// Stand-in for the host platform: event fired by an inbound channel
package emds.epi.decl.server.processengine.dispatcher;

import javax.xml.namespace.QName;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.host.HostVariables;

public class FiredEvent {
	private final QName channelName;
	private final QualityOfService qualityOfService;
	private final Reference<?> transactionNamespace;
	private final VariableContainer eventProperties = new HostVariables();

	public FiredEvent(QName channelName, QualityOfService qualityOfService, Reference<?> transactionNamespace) {
		this.channelName = channelName;
		this.qualityOfService = qualityOfService;
		this.transactionNamespace = transactionNamespace;
	}

	public QName getChannelName() {
		return channelName;
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public Reference<?> getTransactionNamespace() {
		return transactionNamespace;
	}

	/** the variables handed to the process (e.g. the request under "MSG") */
	public VariableContainer getEventProperties() {
		return eventProperties;
	}
}
