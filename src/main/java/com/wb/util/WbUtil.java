package com.wb.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import com.wb.common.Base;

/**
 * Runs modules. A module is a .xwl file under Base.modulePath holding a JSON object such as
 * {title, isDefaultRole, roles: {"roleName": 1}, children: [{configs: {serverMethod:
 * "pkg.Class.method"}}]}.
 */
public class WbUtil {
	/**
	 * Runs a module: every item of params becomes a request attribute, then the serverMethod of each
	 * child, in order, is called as a static method(HttpServletRequest, HttpServletResponse). The
	 * response is the request attribute sys.response.
	 * 
	 * @param xwl the module path relative to the module folder, ".xwl" optional: "sys/login"
	 * @param params the values to put on the request; may be null
	 * @param isInvoke false when the module answers the request itself: the last non-null value a
	 * method returns is then sent as JSON. True when called from other code, which answers the
	 * request: the value is only returned.
	 * @return the last non-null value returned by a method; null when none
	 */
	public static Object run(String xwl, JSONObject params, HttpServletRequest request,
			boolean isInvoke) throws Exception {
		JSONObject module = JsonUtil.readObject(getModuleFile(xwl));
		WebUtil.applyAttributes(request, params);
		HttpServletResponse response = (HttpServletResponse) request.getAttribute("sys.response");
		Object result = null;
		JSONArray children = module.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				JSONObject configs = children.getJSONObject(i).optJSONObject("configs");
				String serverMethod = configs == null ? null : configs.optString("serverMethod", null);
				if (!StringUtil.isEmpty(serverMethod)) {
					Object value = invoke(serverMethod, request, response);
					if (value != null) {
						result = value;
					}
				}
			}
		}
		if (result != null && !isInvoke) {
			WebUtil.send(response, result);
		}
		return result;
	}

	/**
	 * True when the module is open to every role (isDefaultRole), or the session's roles
	 * (attribute sys.roles, a String[]) hold "admin" or one of the module's roles.
	 * 
	 * @param xwl the module path relative to the module folder, ".xwl" optional
	 */
	public static boolean canAccess(HttpServletRequest request, String xwl) throws Exception {
		JSONObject module = JsonUtil.readObject(getModuleFile(xwl));
		if (module.optBoolean("isDefaultRole")) {
			return true;
		}
		HttpSession session = request.getSession(false);
		String[] userRoles = session == null ? null : (String[]) session.getAttribute("sys.roles");
		if (userRoles == null) {
			return false;
		}
		JSONObject roles = module.optJSONObject("roles");
		for (String role : userRoles) {
			if ("admin".equals(role) || roles != null && roles.has(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The module file.
	 */
	private static File getModuleFile(String xwl) {
		if (!xwl.endsWith(".xwl")) {
			xwl += ".xwl";
		}
		return new File(Base.modulePath, xwl);
	}

	/**
	 * Calls the static method named "pkg.Class.method" with the request and response.
	 */
	private static Object invoke(String serverMethod, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		int pos = serverMethod.lastIndexOf('.');
		Class<?> cls = Class.forName(serverMethod.substring(0, pos));
		Method method = cls.getMethod(serverMethod.substring(pos + 1), HttpServletRequest.class,
				HttpServletResponse.class);
		try {
			return method.invoke(null, request, response);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		}
	}
}
