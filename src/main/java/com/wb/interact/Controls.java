package com.wb.interact;

import com.wb.common.SysConfigOperator;

import org.json.JSONObject;

/**
 * The control definitions of controls.json (or of its ks_sys_config row), kept in memory. The
 * start loads them with refreshCache, and so does SysConfigDbSyn when another node changed them.
 */
public class Controls {
	private static final String CONFIG_TYPE = "controls";

	private static volatile JSONObject buffer = new JSONObject();

	/**
	 * Reloads the controls from the config store.
	 */
	public static synchronized void refreshCache() {
		buffer = SysConfigOperator.readConfig(CONFIG_TYPE);
	}
}
