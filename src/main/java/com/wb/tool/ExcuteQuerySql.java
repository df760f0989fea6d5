/*
 * Runs an ad hoc query against a database schema chosen per call. Connection settings come from
 * the four dynamicJDBC properties read through PropKit; the schema name is appended to the URL, a
 * fresh connection is opened with DriverManager, the query runs through HolderConnSqlExecutorXh,
 * and the connection is closed again. Failures are logged and wrapped in KException.
 */
package com.wb.tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.sql.DbUtils;
import ks.fintech.framework.sql.HolderConnSqlExecutorXh;
import com.wb.util.PropKit;
import ks.fintech.framework.utils.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcuteQuerySql {
	private static Log log = LogFactory.getLog(ExcuteQuerySql.class);

	public static Map<String, Object> excuteSql(String schema, String sql) throws KException {
		return execQuery(schema, sql);
	}

	/**
	 * Opens an unpooled connection on each call; the caller owns it and must close it.
	 */
	public static Connection getCon(String schema) throws KException {
		Map<String, String> proMap = getProMap(schema);
		Connection conn = null;
		try {
			Class.forName(proMap.get("driverClassName"));
			conn = DriverManager.getConnection(proMap.get("url"), proMap.get("username"), proMap.get("password"));
		} catch (Exception e) {
			log.error("getConnection is Error", e);
			throw new KException(e);
		}
		return conn;
	}

	public static Map<String, Object> execQuery(String schema, String sql) throws KException {
		Connection conn = null;
		try {
			conn = getCon(schema);
			HolderConnSqlExecutorXh cq = new HolderConnSqlExecutorXh(conn);
			// The SQL runs without bound parameters; the connection is closed quietly in finally
			// whether the query succeeds or fails.
			return cq.queryMapListResult(sql, null);
		} catch (Exception e) {
			log.error("excuteQuery Error", e);
			throw new KException(e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	public static Map<String, String> getProMap(String schema) throws KException {
		Map<String, String> map = new HashMap<String, String>();
		String url = null;
		String username = null;
		String password = null;
		String driverClassName = null;
		try {
			driverClassName = PropKit.getProperty("dynamicJDBC.driverClassName");
			url = PropKit.getProperty("dynamicJDBC.url");
			username = PropKit.getProperty("dynamicJDBC.username");
			password = PropKit.getProperty("dynamicJDBC.password");
		} catch (Exception e) {
			log.error("getURLProperties is Error", e);
			throw new KException(e);
		}
		// All four settings must be non-empty; the schema is appended as plain text, so a URL
		// ending in base/ with schema s1 becomes base/s1.
		if (!StringUtils.isEmpty(driverClassName) && !StringUtils.isEmpty(url) && !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			url += schema;
			map.put("driverClassName", driverClassName);
			map.put("url", url);
			map.put("username", username);
			map.put("password", password);
			return map;
		}else {
			// the password itself is masked, only whether it is set is logged
			log.error("dynamicJDBC.driverClassName:"+driverClassName+",dynamicJDBC.url:"+url+",dynamicJDBC.username:"+username+",dynamicJDBC.password:"+(StringUtils.isEmpty(password) ? password : "******"));
			throw new KException("getProperteis is Null");
		}
	}
}
