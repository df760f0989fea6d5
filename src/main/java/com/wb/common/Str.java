package com.wb.common;

import com.wb.util.JsonUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts in the user's language. Each language has a file wb/system/locale/<language>.json, such
 * as zh-cn.json, mapping a key to a text; "{0}", "{1}"... in a text stand for the arguments.
 */
public class Str {
	private static Logger log = LoggerFactory.getLogger(Str.class);

	/**
	 * The language used when the request's language has no texts.
	 */
	private static final String DEFAULT_LANG = "zh-cn";

	/**
	 * Texts by language, loaded on first use.
	 */
	private static Map<String, JSONObject> buffer;

	private static synchronized Map<String, JSONObject> getBuffer() {
		if (buffer == null) {
			Map<String, JSONObject> map = new ConcurrentHashMap<String, JSONObject>();
			File[] files = new File(Base.path, "wb/system/locale").listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					if (name.endsWith(".json")) {
						try {
							map.put(name.substring(0, name.length() - 5).toLowerCase(), JsonUtil.readObject(file));
						} catch (Exception e) {
							log.error("read " + file + " error", e);
						}
					}
				}
			}
			buffer = map;
		}
		return buffer;
	}

	/**
	 * The language of the request (from Accept-Language) that has texts, in lower case such as
	 * "zh-cn" or "en": the full tag, else its language part, else DEFAULT_LANG.
	 */
	public static String getLanguage(HttpServletRequest request) {
		if (request == null) {
			return DEFAULT_LANG;
		}
		Map<String, JSONObject> map = getBuffer();
		Locale locale = request.getLocale();
		String lang = locale.toLanguageTag().toLowerCase();
		if (map.containsKey(lang)) {
			return lang;
		}
		lang = locale.getLanguage().toLowerCase();
		if (map.containsKey(lang)) {
			return lang;
		}
		return DEFAULT_LANG;
	}

	/**
	 * The text of key in the request's language (DEFAULT_LANG when request is null), with {n}
	 * replaced by args[n]. A key missing from that language is looked up in DEFAULT_LANG; a key
	 * found nowhere gives the key itself.
	 */
	public static String format(HttpServletRequest request, String key, Object... args) {
		Map<String, JSONObject> map = getBuffer();
		JSONObject texts = map.get(getLanguage(request));
		String text = texts == null ? null : texts.optString(key, null);
		if (text == null) {
			texts = map.get(DEFAULT_LANG);
			text = texts == null ? null : texts.optString(key, null);
			if (text == null) {
				return key;
			}
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
