// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.initEnc;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for settings written as ENC(hex), hex being the DES/ECB/PKCS5Padding cipher text of the
 * UTF-8 value. The key is 8 bytes in hex, from the system property wb.des.key, else a fixed
 * default.
 */
public class DESUtils {
	private static final String DEFAULT_KEY = "77622d6465732d6b";

	/**
	 * True when the value is written as ENC(...).
	 */
	public static boolean containsKeyWordEnc(String value) {
		return value != null && value.length() >= 5 && value.startsWith("ENC(") && value.endsWith(")");
	}

	/**
	 * The key in hex.
	 */
	public static String getSecert_Key() {
		return System.getProperty("wb.des.key", DEFAULT_KEY);
	}

	/**
	 * Hex text to bytes; an odd length or a non-hex digit throws IllegalArgumentException.
	 */
	public static byte[] hex2byte(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			bytes[i] = (byte) (hi << 4 | lo);
		}
		return bytes;
	}

	/**
	 * Decrypts the hex cipher text with the key and returns the UTF-8 text.
	 */
	public static String Decrypt(String hexData, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
		return new String(cipher.doFinal(hex2byte(hexData)), StandardCharsets.UTF_8);
	}
}
