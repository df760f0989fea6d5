package com.wb.common;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The URL shortcuts of url.json (or of its ks_sys_config row): a URL path such as "/report"
 * maps to a module path under the modules folder, such as "data-process/report.xwl".
 */
public class UrlBuffer {
	private static Logger log = LoggerFactory.getLogger(UrlBuffer.class);

	private static final String CONFIG_TYPE = "url";

	private static volatile JSONObject buffer = new JSONObject();

	static {
		try {
			refreshCache();
		} catch (Exception e) {
			// The class stays usable with no shortcuts; the start calls refreshCache again.
			log.error("load url error", e);
		}
	}

	/**
	 * Reloads the shortcuts from the config store.
	 */
	public static synchronized void refreshCache() {
		buffer = SysConfigOperator.readConfig(CONFIG_TYPE);
	}

	/**
	 * The module path of the URL, or null when the URL is no shortcut.
	 */
	public static String get(String url) {
		Object path = buffer.opt(url);
		return path == null ? null : path.toString();
	}

	/**
	 * Sets the module path of the URL in memory; save writes it out.
	 */
	public static synchronized void put(String url, String path) {
		buffer.put(url, path);
	}

	/**
	 * Writes the shortcuts to the config store.
	 */
	public static synchronized void save() {
		SysConfigOperator.writeConfig(CONFIG_TYPE, buffer.toString(2));
	}
}
