package com.wb.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 forms of user passwords as WB_USER.PASSWORD keeps them.
 */
public class Encrypter {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 upper-case hex digits.
	 */
	public static String getMD5(String text) {
		return hex(md5(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
	}

	/**
	 * MD5 of the bytes as they are, as 32 lower-case hex digits (the form DigestUtils.md5Hex
	 * gives). The login check tries this form after getMD5(String).
	 */
	public static String getMD5(byte[] bytes) {
		return hex(md5(bytes));
	}

	/**
	 * The stored form of the user's password: getMD5(password), the form the login checks first.
	 */
	public static String getMD5(String userId, String password) {
		return getMD5(password);
	}

	private static byte[] md5(byte[] bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
