// Stand-in for the host platform: quality of service required of a channel
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

public class ChannelQOSLevel {
	private QualityOfService qos;
	private boolean optimizeForMassdata;

	public ChannelQOSLevel() {
	}

	public ChannelQOSLevel(QualityOfService qos, boolean optimizeForMassdata) {
		this.qos = qos;
		this.optimizeForMassdata = optimizeForMassdata;
	}

	/** adds the requirements of other: its quality of service when this has none, mass data if either asks */
	public void combine(ChannelQOSLevel other) {
		if (other == null) {
			return;
		}
		if (qos == null) {
			qos = other.qos;
		}
		optimizeForMassdata |= other.optimizeForMassdata;
	}

	public QualityOfService getQos() {
		return qos;
	}

	public boolean isOptimizeForMassdata() {
		return optimizeForMassdata;
	}
}
