/*
 * Walks the module directory tree and writes a sequence number into the id property of every .xwl
 * and .json file. search collects the files depth-first, in the order IDE.getSortedFile gives.
 * addId then numbers them 1, 2, 3 in that order and rewrites each file as UTF-8 JSON.
 */
package com.wb.interact;

import com.wb.common.Base;
import com.wb.util.JsonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class XwlUtil {
	public static void addId(HttpServletRequest request, HttpServletResponse response) throws Exception {
		File base = Base.modulePath;
		List<File> list = new ArrayList<File>();
		search(base, list);
		// Ids start at 1 and follow list order, so the first file found gets id 1.
		int i = 1;
		JSONObject content = null;
		for (File file : list) {
			content = JsonUtil.readObject(file);
			content.put("id", i++);
			FileUtils.write(file, content.toString(), StandardCharsets.UTF_8);
		}
	}

	public static void search(File base, List<File> list) throws Exception {
		ArrayList<Map.Entry<String, Integer>> fileNames = IDE.getSortedFile(base);
		for (Map.Entry<String, Integer> entry : fileNames) {
			String fileName = entry.getKey();
			File file = new File(base, fileName);
			// Names listed for the folder but not present on disk are skipped.
			if (!file.exists()) {
				continue;
			}
			boolean isFolder = file.isDirectory();
			if (isFolder) {
				// Recursing here puts a folder's files into the list at the folder's place, before
				// any later siblings.
				search(file, list);
			} else {
				if (!fileName.endsWith(".xwl") && !fileName.endsWith(".json")) {
					continue;
				}
				list.add(file);
			}
		}

	}
}
