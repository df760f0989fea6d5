package com.wb.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request and response helpers.
 */
public class WebUtil {
	/** Request attribute holding the objects to close when the request ends. */
	private static final String CLOSE_LIST = "sys.closeObjects";

	/**
	 * Sends an object: maps, collections and JSON values as JSON, anything else as text
	 * (text starting with "<" as an HTML page). Null sends an empty body.
	 */
	public static void send(HttpServletResponse response, Object object) throws IOException {
		String text, type;
		if (object instanceof Map) {
			object = new JSONObject((Map<?, ?>) object);
		} else if (object instanceof Collection) {
			object = new JSONArray((Collection<?>) object);
		}
		if (object instanceof JSONObject || object instanceof JSONArray) {
			text = object.toString();
			type = "application/json;charset=utf-8";
		} else {
			text = object == null ? "" : object.toString();
			type = text.trim().startsWith("<") ? "text/html;charset=utf-8" : "text/plain;charset=utf-8";
		}
		if (!response.isCommitted()) {
			response.setContentType(type);
		}
		PrintWriter writer = response.getWriter();
		writer.write(text);
		writer.flush();
	}

	/**
	 * Sends {"success": successful, "value": object} as JSON; value is left out when null.
	 */
	public static void send(HttpServletResponse response, Object object, boolean successful) throws IOException {
		JSONObject result = new JSONObject();
		result.put("success", successful);
		result.put("value", object);
		send(response, result);
	}

	/**
	 * Sets a request attribute and keeps the object so that closeObjects closes it when the
	 * request ends (result sets, statements, connections).
	 */
	@SuppressWarnings("unchecked")
	public static void setObject(HttpServletRequest request, String name, Object object) {
		request.setAttribute(name, object);
		if (object == null) {
			return;
		}
		List<Object> list = (List<Object>) request.getAttribute(CLOSE_LIST);
		if (list == null) {
			list = new ArrayList<Object>();
			request.setAttribute(CLOSE_LIST, list);
		}
		list.add(object);
	}

	/**
	 * Closes every object kept with setObject: result sets first, then statements, then
	 * connections, then anything else closeable. Errors are ignored. Called by the start filter
	 * when the request ends.
	 */
	@SuppressWarnings("unchecked")
	public static void closeObjects(HttpServletRequest request) {
		List<Object> list = (List<Object>) request.getAttribute(CLOSE_LIST);
		if (list == null) {
			return;
		}
		request.removeAttribute(CLOSE_LIST);
		list.sort(Comparator.comparingInt(WebUtil::closeOrder));
		for (Object object : list) {
			DbUtil.close(object);
		}
	}

	/** Position of an object in the closing order. */
	private static int closeOrder(Object object) {
		if (object instanceof ResultSet) {
			return 0;
		} else if (object instanceof Statement) {
			return 1;
		} else if (object instanceof Connection) {
			return 2;
		}
		return 3;
	}

	/**
	 * Returns fetchObject as a String, or null.
	 */
	public static String fetch(HttpServletRequest request, String name) {
		Object value = fetchObject(request, name);
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the request parameter, else the request attribute, else the session attribute.
	 * Names starting with "sys." belong to the server: they are read from the session, else the
	 * request attributes, and never from the parameters.
	 */
	public static Object fetchObject(HttpServletRequest request, String name) {
		HttpSession session = request.getSession(false);
		Object value;
		if (name.startsWith("sys.")) {
			value = session == null ? null : session.getAttribute(name);
			return value != null ? value : request.getAttribute(name);
		}
		value = request.getParameter(name);
		if (value == null) {
			value = request.getAttribute(name);
		}
		if (value == null && session != null) {
			value = session.getAttribute(name);
		}
		return value;
	}

	/**
	 * Returns the posted data: each parameter (first value), and for a multipart request each
	 * uploaded file as "field" (InputStream) and "field__name" (file name).
	 */
	public static JSONObject fetch(HttpServletRequest request) throws IOException, ServletException {
		JSONObject result = new JSONObject();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] values = entry.getValue();
			result.put(entry.getKey(), values.length == 0 ? "" : values[0]);
		}
		String type = request.getContentType();
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			for (Part part : request.getParts()) {
				String name = part.getName(), filename = part.getSubmittedFileName();
				if (filename == null) {
					if (!result.has(name)) {
						result.put(name, IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8));
					}
				} else if (!filename.isEmpty()) {
					// An empty name is a file field left blank; some browsers send the full client path.
					result.put(name, part.getInputStream());
					result.put(name + "__name", FilenameUtils.getName(filename));
				}
			}
		}
		return result;
	}

	/**
	 * Sets each value as a request attribute; a JSON null removes the attribute.
	 */
	public static void applyAttributes(HttpServletRequest request, JSONObject attributes) {
		if (attributes == null) {
			return;
		}
		for (String key : attributes.keySet()) {
			Object value = attributes.opt(key);
			if (value == null || value == JSONObject.NULL) {
				request.removeAttribute(key);
			} else {
				request.setAttribute(key, value);
			}
		}
	}

	/**
	 * Returns the filename part of a Content-Disposition header: an ASCII fallback and the
	 * UTF-8 name (RFC 6266), for example filename="a.wb"; filename*=UTF-8''a.wb.
	 */
	public static String encodeFilename(HttpServletRequest request, String filename) {
		String ascii = filename.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
		String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
		return "filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}
}
