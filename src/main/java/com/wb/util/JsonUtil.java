package com.wb.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * JSON helpers over org.json.
 */
public class JsonUtil {
	/**
	 * Reads a UTF-8 JSON object file. A blank file gives an empty object.
	 */
	public static JSONObject readObject(File file) throws IOException {
		return getObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
	}

	/**
	 * Parses text as a JSON object. Null or blank text gives an empty object.
	 */
	public static JSONObject getObject(String text) {
		if (text == null || text.trim().isEmpty()) {
			return new JSONObject();
		}
		return new JSONObject(text);
	}
}
