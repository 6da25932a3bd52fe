// Stand-in for the host platform: error and warning log (java.util.logging)
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
	private static final Logger LOGGER = Logger.getLogger("emds.runtime");

	public static void logError(String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}

	public static void logWarning(String message, Throwable t) {
		LOGGER.log(Level.WARNING, message, t);
	}
}
