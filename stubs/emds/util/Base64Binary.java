// Stand-in for the host platform: binary value of an XML message (xsd:base64Binary)
package emds.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

public class Base64Binary implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] content;

	public Base64Binary(byte[] content) {
		this.content = content == null ? new byte[0] : content.clone();
	}

	/** from base64 text (whitespace allowed) */
	public static Base64Binary fromLexical(String text) {
		return new Base64Binary(Base64.getMimeDecoder().decode(text));
	}

	public byte[] getContentBytes() {
		return content.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Base64Binary && Arrays.equals(((Base64Binary) o).content, content);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(content);
	}

	/** the base64 text */
	@Override
	public String toString() {
		return Base64.getEncoder().encodeToString(content);
	}
}
