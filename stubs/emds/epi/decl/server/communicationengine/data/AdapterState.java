// Stand-in for the host platform: state of a channel instance as shown in the monitor
package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class AdapterState implements Serializable {
	private static final long serialVersionUID = 1L;

	private int adapterState;
	private String lastError;
	private Map<String, Map<String, Object>> detailInfo = Collections.emptyMap();

	/** 0 stopped, 1 running, 2 start-up in progress or failed */
	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public int getAdapterState() {
		return adapterState;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public String getLastError() {
		return lastError;
	}

	/** details by category and name, as made by AdapterDetailList */
	public void setDetailInfo(Map<String, Map<String, Object>> detailInfo) {
		this.detailInfo = detailInfo;
	}

	public Map<String, Map<String, Object>> getDetailInfo() {
		return detailInfo;
	}
}
