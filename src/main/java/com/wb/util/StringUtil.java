package com.wb.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import cn.hutool.core.util.ArrayUtil;

/**
 * String helpers.
 */
public class StringUtil {
	/**
	 * True when text is null or has no characters.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * The first value that is not empty; null when there is none.
	 */
	public static String select(String... values) {
		for (String value : values) {
			if (!isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Joins the texts; a null text adds "null".
	 */
	public static String concat(String... texts) {
		StringBuilder buf = new StringBuilder();
		for (String text : texts) {
			buf.append(text);
		}
		return buf.toString();
	}

	/**
	 * The text as a JSON string literal, quotes included: "a\"b" for a"b. Null gives "".
	 */
	public static String quote(String text) {
		return JSONObject.quote(text);
	}

	/**
	 * Replaces every character outside printable ASCII (except tab, CR, LF) with its \\uXXXX
	 * escape, so JSON or script text stays valid and reads the same whatever charset carries it.
	 * Null gives null.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 126 || (c < 32 && c != '\t' && c != '\r' && c != '\n')) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * The part before the first "=" of "name=value"; the whole text when there is no "=".
	 */
	public static String getNamePart(String text) {
		int pos = text.indexOf('=');
		return pos == -1 ? text : text.substring(0, pos);
	}

	/**
	 * The part after the first "=" of "name=value"; "" when there is no "=".
	 */
	public static String getValuePart(String text) {
		int pos = text.indexOf('=');
		return pos == -1 ? "" : text.substring(pos + 1);
	}

	/**
	 * Reads the rest of the stream as UTF-8 text. The stream is left open, so a zip stream can go
	 * on to its next entry.
	 */
	public static String getStringA(InputStream stream) throws IOException {
		return IOUtils.toString(stream, StandardCharsets.UTF_8);
	}

	/**
	 * A value as text for logs: "" for null, the items for an array, else toString().
	 */
	public static String toString(Object value) {
		if (value == null) {
			return "";
		}
		return ArrayUtil.isArray(value) ? ArrayUtil.toString(value) : value.toString();
	}
}
