package com.wb.interact;

import com.wb.common.Base;
import com.wb.util.JsonUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The resource files (such as the flow definitions under workflow/) kept in wb/system/resources.
 */
public class ResourceManager {
	/**
	 * The resources folder, wb/system/resources under Base.path.
	 */
	public static File basePath = new File(Base.path, "wb/system/resources");

	/**
	 * Reads a resource file as the JSON object to execute, such as a flow definition. The file
	 * must exist. request may be null (a call made outside a request).
	 */
	public static JSONObject getExecuteObject(HttpServletRequest request, File file) throws Exception {
		if (!file.isFile()) {
			throw new IllegalArgumentException("Resource \"" + file.getName() + "\" does not exist.");
		}
		return JsonUtil.readObject(file);
	}
}
