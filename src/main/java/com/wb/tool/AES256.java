package com.wb.tool;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 decryption of the login page's password and of "ENC(...)" settings.
 * A cipher text is Base64 of a 16-byte IV followed by AES/CBC/PKCS5Padding output; the
 * 256-bit key is SHA-256 of the UTF-8 bytes of the password.
 */
public class AES256 {
	/** Key password: system property "wb.aes256.password", else the default. */
	public static final String password = System.getProperty("wb.aes256.password", "wb-aes256-default-key");

	/**
	 * Decrypts Base64 cipher text (given as its bytes) to UTF-8 text.
	 * @throws IllegalArgumentException when the text is not a cipher text of this key
	 */
	public static String decrypt(byte[] content, String password) {
		try {
			byte[] data = Base64.getDecoder().decode(new String(content, StandardCharsets.US_ASCII).trim());
			if (data.length < 32 || data.length % 16 != 0) {
				throw new IllegalArgumentException("Not an AES256 cipher text");
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(Arrays.copyOf(data, 16)));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("AES256 decrypt failed", e);
		}
	}

	/**
	 * Whether the value has the form "ENC(...)".
	 */
	public static boolean containsKeyWordEnc(String value) {
		return value != null && value.length() >= 5 && value.startsWith("ENC(") && value.endsWith(")");
	}

	private static SecretKeySpec key(String password) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
