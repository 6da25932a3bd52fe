// Stand-in for the host platform: XML text helpers
package emds.epi.impl.util;

public class XMLHelper {

	/** the string without the characters XML 1.0 cannot hold (control characters, lone surrogates) */
	public static String getXMLString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok;
			if (Character.isHighSurrogate(c)) {
				ok = i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
				if (ok) {
					if (b != null) {
						b.append(c).append(s.charAt(i + 1));
					}
					i++;
					continue;
				}
			} else if (Character.isLowSurrogate(c)) {
				ok = false;
			} else {
				ok = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c != 0xFFFE && c != 0xFFFF);
			}
			if (!ok && b == null) {
				b = new StringBuilder(s.substring(0, i));
			} else if (ok && b != null) {
				b.append(c);
			}
		}
		return b == null ? s : b.toString();
	}
}
