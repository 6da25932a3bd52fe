// Stand-in for the host platform: error in a configuration
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
