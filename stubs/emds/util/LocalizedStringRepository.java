// Stand-in for the host platform: localized texts (no bundle: the key with {n} filled in)
package emds.util;

import java.text.MessageFormat;

public class LocalizedStringRepository {

	public static String get(String key, Object... args) {
		if (key == null) {
			return null;
		}
		if (args == null || args.length == 0) {
			return key;
		}
		// quote apostrophes so that MessageFormat keeps them
		return new MessageFormat(key.replace("'", "''")).format(args);
	}
}
