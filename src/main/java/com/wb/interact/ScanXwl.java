/*
 * Declares one scanXwl callback that takes a JSONObject, a Pattern, a JSONArray and two strings.
 */
package com.wb.interact;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ScanXwl {
	public void scanXwl(JSONObject jo, String referFile, Pattern pattern, JSONArray refers, String posStr);
}
