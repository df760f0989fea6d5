package com.wb.interact;

import com.wb.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The module designer's file operations.
 */
public class IDE {
	/**
	 * The entries of a folder (folder.json left out) in the order of the "index" array of its
	 * folder.json; entries the index does not name follow, by name. Each entry is the file name
	 * with its place in the index (Integer.MAX_VALUE when not indexed).
	 */
	public static ArrayList<Map.Entry<String, Integer>> getSortedFile(File folder) throws IOException {
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		File configFile = new File(folder, "folder.json");
		if (configFile.exists()) {
			JSONObject config = JsonUtil.readObject(configFile);
			JSONArray index = config.optJSONArray("index");
			if (index != null) {
				for (int i = 0; i < index.length(); i++) {
					indexMap.putIfAbsent(index.optString(i), i);
				}
			}
		}
		ArrayList<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>();
		String[] names = folder.list();
		if (names != null) {
			for (String name : names) {
				if (!"folder.json".equals(name)) {
					list.add(new AbstractMap.SimpleEntry<String, Integer>(name,
							indexMap.getOrDefault(name, Integer.MAX_VALUE)));
				}
			}
		}
		list.sort(Map.Entry.<String, Integer>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
		return list;
	}
}
