package com.wb.tool;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 forms of user passwords as WB_USER.PASSWORD keeps them.
 */
public class Encrypter {
	/**
	 * MD5 of the UTF-8 bytes of text, as 32 upper-case hex digits.
	 */
	public static String getMD5(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	/**
	 * MD5 of the bytes as they are, as 32 lower-case hex digits (the form DigestUtils.md5Hex
	 * gives). The login check tries this form after getMD5(String).
	 */
	public static String getMD5(byte[] bytes) {
		return DigestUtils.md5Hex(bytes);
	}

	/**
	 * The stored form of the user's password: getMD5(password), the form the login checks first.
	 */
	public static String getMD5(String userId, String password) {
		return getMD5(password);
	}
}
