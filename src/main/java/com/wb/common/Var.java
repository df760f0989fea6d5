package com.wb.common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system variables of var.json (or of its ks_sys_config row, see SysConfigOperator). The
 * file is a tree of groups; a leaf is [value, "description", {"type": "string"}]. A name such
 * as "sys.ldap.ldapOnlyLogin" walks the groups sys and ldap down to the leaf ldapOnlyLogin.
 */
public class Var {
	private static Logger log = LoggerFactory.getLogger(Var.class);

	private static final String CONFIG_TYPE = "var";

	/**
	 * The loaded tree.
	 */
	private static volatile JSONObject buffer = new JSONObject();

	/**
	 * JNDI name of the data source keeping files and logs, sys.jndi.wolfData.
	 */
	public static String wolfDataConn;
	/**
	 * Debug mode, sys.debug.
	 */
	public static boolean debug;
	/**
	 * Whether a web socket error is sent to the socket, sys.showSocketError.
	 */
	public static boolean showSocketError;
	/**
	 * Whether users other than admin log in through LDAP, sys.ldap.ldapLogin.
	 */
	public static boolean ldapLogin;
	/**
	 * LDAP server URL such as ldap://host:389, sys.ldap.serverPath.
	 */
	public static String ldapServerPath;
	/**
	 * LDAP domain, the part after @ of the bind name, sys.ldap.host.
	 */
	public static String ldapHost;
	/**
	 * Whether procedure params are filtered by the data permissions, sys.filterDataPermission.
	 */
	public static boolean filterDataPermission;

	static {
		try {
			refreshCache();
		} catch (Exception e) {
			// The class stays usable with an empty tree; the start calls refreshCache again.
			log.error("load var error", e);
		}
	}

	/**
	 * Reloads the variables from the config store and resets the fields above.
	 */
	public static synchronized void refreshCache() {
		setBuffer(SysConfigOperator.readConfig(CONFIG_TYPE));
	}

	private static void setBuffer(JSONObject tree) {
		buffer = tree;
		wolfDataConn = getString("sys.jndi.wolfData");
		debug = getBool("sys.debug");
		showSocketError = getBool("sys.showSocketError");
		ldapLogin = getBool("sys.ldap.ldapLogin");
		ldapServerPath = getString("sys.ldap.serverPath");
		ldapHost = getString("sys.ldap.host");
		filterDataPermission = getBool("sys.filterDataPermission");
	}

	/**
	 * Gives the group or leaf named by the dotted name, or null when there is none.
	 */
	private static Object getNode(String name) {
		Object node = buffer;
		for (String part : name.split("\\.")) {
			if (!(node instanceof JSONObject)) {
				return null;
			}
			node = ((JSONObject) node).opt(part);
		}
		return node;
	}

	/**
	 * Whether the name is a group or a variable.
	 */
	public static boolean nameIsExist(String name) {
		return getNode(name) != null;
	}

	/**
	 * The value of a variable; null when the name is not a variable or its value is null.
	 */
	public static Object get(String name) {
		Object node = getNode(name);
		if (!(node instanceof JSONArray)) {
			return null;
		}
		Object value = ((JSONArray) node).opt(0);
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * The value as text; null when there is no value.
	 */
	public static String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The value as text; defaultValue when there is no value.
	 */
	public static String getString(String name, String defaultValue) {
		String value = getString(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * The value as a boolean (true or "true"); false when there is no value.
	 */
	public static boolean getBool(String name) {
		return getBool(name, false);
	}

	/**
	 * The value as a boolean (true or "true"); defaultValue when there is no value.
	 */
	public static boolean getBool(String name, boolean defaultValue) {
		Object value = get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(value.toString());
	}

	/**
	 * Puts value (a group JSONObject or a leaf JSONArray) as name into the group named by path,
	 * creating missing groups, replacing what was there under that name. The tree is then written
	 * to the config store and the fields are reset.
	 */
	public static synchronized void add(String path, String name, Object value) {
		JSONObject tree = new JSONObject(buffer.toString());
		JSONObject group = tree;
		for (String part : path.split("\\.")) {
			JSONObject child = group.optJSONObject(part);
			if (child == null) {
				child = new JSONObject();
				group.put(part, child);
			}
			group = child;
		}
		group.put(name, value);
		SysConfigOperator.writeConfig(CONFIG_TYPE, tree.toString(2));
		setBuffer(tree);
	}
}
