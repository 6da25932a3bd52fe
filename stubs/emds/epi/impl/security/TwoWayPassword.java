// Stand-in for the host platform: reversibly encrypted password (AES, the plain text is not kept)
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TwoWayPassword {
	/** installation key of the stand-in host */
	private static final byte[] KEY = "emds-host-stand1".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();

	/** base64 of IV + cipher text */
	private final String encrypted;

	private TwoWayPassword(String encrypted) {
		this.encrypted = encrypted;
	}

	public static TwoWayPassword createFromEncryptedData(String encrypted) {
		return new TwoWayPassword(encrypted);
	}

	public static TwoWayPassword createFromData(String plain) throws EpiBaseException {
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, iv)
					.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return new TwoWayPassword(Base64.getEncoder().encodeToString(all));
		} catch (GeneralSecurityException e) {
			throw new EpiBaseException("Failed to encrypt the password", e);
		}
	}

	public String getEncryptedPassword() {
		return encrypted;
	}

	/** the decrypted password, or null if the data cannot be decrypted */
	public String getPassword() {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(encrypted);
			if (all.length < 32) {
				return null;
			}
			byte[] iv = new byte[16];
			System.arraycopy(all, 0, iv, 0, 16);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, 16, all.length - 16);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
