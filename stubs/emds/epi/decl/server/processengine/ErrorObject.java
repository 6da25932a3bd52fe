// Stand-in for the host platform: error of a process
package emds.epi.decl.server.processengine;

import java.io.Serializable;

public class ErrorObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String errorMessage;

	/** an error without message */
	public ErrorObject() {
		this(null);
	}

	public ErrorObject(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
