package com.wb.util;

import com.wb.common.Var;
import com.wb.splogic.ParamsValMap;
import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.ActionFactory;
import com.wb.thread.ExecLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import ks.fintech.framework.threadpool.DefaultThreadPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database helpers: JNDI connections, closing, and SQL with {?...?} placeholders.
 */
public class DbUtil {
	private static Log log = LogFactory.getLog(DbUtil.class);
	/** java.sql.Types codes by lower-case name, for example "varchar" gives 12. */
	private static final Map<String, Integer> FIELD_TYPES = new HashMap<String, Integer>();

	static {
		for (Field field : Types.class.getFields()) {
			try {
				FIELD_TYPES.put(field.getName().toLowerCase(), field.getInt(null));
			} catch (IllegalAccessException e) {
				// public constants: cannot happen
			}
		}
	}

	/**
	 * Returns a new connection of the default data source (var sys.jndi.default).
	 */
	public static Connection getConnection() throws Exception {
		return getConnection((String) null);
	}

	/**
	 * Returns a new connection of the data source java:comp/env/&lt;jndi&gt;; null or "" means the
	 * default one. The caller closes it; ReleaseDbConnUtils closes it when it is left open too long.
	 */
	public static Connection getConnection(String jndi) throws Exception {
		jndi = getJndi(jndi);
		InitialContext context = new InitialContext();
		DataSource ds;
		try {
			ds = (DataSource) context.lookup(jndi.startsWith("java:") ? jndi : "java:comp/env/" + jndi);
		} finally {
			context.close();
		}
		MonitorDbUtils.add(jndi, ds);
		Connection conn = ds.getConnection();
		ReleaseDbConnUtils.add(conn);
		return conn;
	}

	/**
	 * Returns the connection of the default data source kept on the request.
	 */
	public static Connection getConnection(HttpServletRequest request) throws Exception {
		return getConnection(request, null);
	}

	/**
	 * Returns the connection of the data source kept on the request, opening it on first use.
	 * It is closed when the request ends (WebUtil.setObject); callers do not close it.
	 */
	public static Connection getConnection(HttpServletRequest request, String jndi) throws Exception {
		jndi = getJndi(jndi);
		String name = "sys.conn." + jndi;
		Object kept = request.getAttribute(name);
		if (kept instanceof Connection && !((Connection) kept).isClosed()) {
			return (Connection) kept;
		}
		Connection conn = getConnection(jndi);
		WebUtil.setObject(request, name, conn);
		return conn;
	}

	/** The given JNDI name, or the default one when empty. */
	private static String getJndi(String jndi) {
		return jndi == null || jndi.trim().isEmpty() ? Var.getString("sys.jndi.default") : jndi.trim();
	}

	/**
	 * Closes a connection, statement, result set or other closeable object. Null and errors are
	 * ignored.
	 */
	public static void close(Object object) {
		if (object instanceof AutoCloseable) {
			try {
				((AutoCloseable) object).close();
			} catch (Throwable e) {
				log.debug("close", e);
			}
		}
	}

	/**
	 * Returns the java.sql.Types code of a type name (case-insensitive, for example "integer"),
	 * or null when the name is unknown.
	 */
	public static Integer getFieldType(String name) {
		return name == null ? null : FIELD_TYPES.get(name.toLowerCase());
	}

	/**
	 * Reads a column as the given java.sql.Types type: text and CLOB types as String, binary
	 * types as InputStream, dates as Timestamp, others as JDBC gives them.
	 */
	public static Object getObject(ResultSet rs, int index, int type) throws SQLException {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return rs.getString(index);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return rs.getBinaryStream(index);
		case Types.DATE:
		case Types.TIMESTAMP:
			return rs.getTimestamp(index);
		default:
			return rs.getObject(index);
		}
	}

	/**
	 * Returns the date as a java.sql.Timestamp, or null.
	 */
	public static Timestamp toSqlTimestamp(java.util.Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Runs SQL on the default data source of the request.
	 */
	public static Object run(HttpServletRequest request, String sql) throws Exception {
		return run(request, sql, null);
	}

	/**
	 * Runs SQL with placeholders {?type.name?} bound from the request (WebUtil.fetchObject; the
	 * type is a java.sql.Types name, varchar when left out). In a {call ...}, {?@type.name?} is an
	 * OUT parameter ({?@numeric=2.name?} gives a scale).
	 * When sys.spLogic.isSpLogic is on and ActionFactory knows the procedure, the call goes to
	 * that action instead, logged in t_Exec_Log through ExecLog.
	 * Returns: for a call, a HashMap of OUT parameter name to value (null when it has none, or its
	 * result set if it gives one); for a query the ResultSet; else the update count. Result sets
	 * and the connection are kept on the request and closed when it ends.
	 */
	public static Object run(HttpServletRequest request, String sql, String jndi) throws Exception {
		String text = sql.trim();
		boolean isCall = text.startsWith("{") && text.substring(1).trim().toLowerCase().startsWith("call");
		if (isCall && Var.getBool("sys.spLogic.isSpLogic")) {
			String spName = getProcName(text);
			AbstractDpControl action = ActionFactory.createAction(spName);
			if (action != null) {
				return runAction(request, action, spName, sql, jndi);
			}
		}
		Map<String, Object> values = ParamsValMap.getDate(isCall, sql, request);
		List<String> names = new ArrayList<String>();
		List<int[]> types = new ArrayList<int[]>(); // {type, isOut, scale (-1: none)}
		StringBuilder buf = new StringBuilder();
		int pos = 0, start, end;
		while ((start = sql.indexOf("{?", pos)) != -1 && (end = sql.indexOf("?}", start + 2)) != -1) {
			buf.append(sql, pos, start).append('?');
			String param = sql.substring(start + 2, end);
			pos = end + 2;
			boolean isOut = isCall && param.startsWith("@");
			if (isOut) {
				param = param.substring(1);
			}
			int dot = param.indexOf('.'), scale = -1;
			String typeText = dot == -1 ? "varchar" : param.substring(0, dot);
			int eq = typeText.indexOf('=');
			if (isOut && eq != -1) {
				scale = Integer.parseInt(typeText.substring(eq + 1));
				typeText = typeText.substring(0, eq);
			}
			Integer type = getFieldType(typeText);
			if (type == null) {
				// not a type: the whole text is the name (ParamsValMap has thrown for OUT ones)
				type = Types.VARCHAR;
			} else if (dot != -1) {
				param = param.substring(dot + 1);
			}
			names.add(param);
			types.add(new int[] { type, isOut ? 1 : 0, scale });
		}
		buf.append(sql.substring(pos));

		Connection conn = getConnection(request, jndi);
		PreparedStatement st = isCall ? conn.prepareCall(buf.toString()) : conn.prepareStatement(buf.toString());
		boolean keep = false;
		try {
			HashMap<String, Object> outs = null;
			for (int i = 0; i < names.size(); i++) {
				int[] t = types.get(i);
				if (t[1] == 1) {
					if (t[2] == -1) {
						((CallableStatement) st).registerOutParameter(i + 1, t[0]);
					} else {
						((CallableStatement) st).registerOutParameter(i + 1, t[0], t[2]);
					}
					if (outs == null) {
						outs = new HashMap<String, Object>();
					}
				} else {
					setParam(st, i + 1, t[0], values.get(names.get(i)));
				}
			}
			boolean hasResult = st.execute();
			if (outs != null) {
				for (int i = 0; i < names.size(); i++) {
					if (types.get(i)[1] == 1) {
						Object value = ((CallableStatement) st).getObject(i + 1);
						if (value instanceof Clob) {
							value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
						} else if (value instanceof Number && types.get(i)[0] == Types.INTEGER) {
							// MariaDB gives an OUT NUMBER as Double whatever was registered: 0 must read "0"
							value = Integer.valueOf(((Number) value).intValue());
						}
						outs.put(names.get(i), value);
					}
				}
				return outs;
			}
			if (hasResult) {
				ResultSet rs = st.getResultSet();
				WebUtil.setObject(request, SysUtil.getId(), st);
				WebUtil.setObject(request, SysUtil.getId(), rs);
				keep = true;
				return rs;
			}
			return isCall ? null : Integer.valueOf(st.getUpdateCount());
		} finally {
			if (!keep) {
				close(st);
			}
		}
	}

	/**
	 * Runs an ActionFactory action with the parameters of ParamsValMap and logs the call on a
	 * pool thread.
	 */
	private static Object runAction(HttpServletRequest request, AbstractDpControl action, String spName,
			String sql, String jndi) throws Exception {
		long begin = System.currentTimeMillis();
		Map<String, Object> params = ParamsValMap.getDate(true, sql, request);
		Object result = null;
		Exception error = null;
		try {
			result = action.getData(request, params, jndi);
			return result;
		} catch (Exception e) {
			error = e;
			throw e;
		} finally {
			logAction(request, spName, params, result, error, System.currentTimeMillis() - begin);
		}
	}

	/**
	 * Queues a t_Exec_Log row: status is the action's O_RETURN_CODE ("0" by default, "-1" when
	 * it threw), remark its O_RETURN_MSG or the error. Never throws.
	 */
	private static void logAction(HttpServletRequest request, String spName, Map<String, Object> params,
			Object result, Exception error, long execTime) {
		try {
			String status = "0", remark = null;
			if (error != null) {
				status = "-1";
				remark = error.getMessage();
			} else if (result instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
					String key = String.valueOf(entry.getKey());
					if ("O_RETURN_CODE".equalsIgnoreCase(key) && entry.getValue() != null) {
						status = entry.getValue().toString();
					} else if ("O_RETURN_MSG".equalsIgnoreCase(key) && entry.getValue() != null) {
						remark = entry.getValue().toString();
					}
				}
			}
			String functionId = WebUtil.fetch(request, "xwl");
			if (functionId == null) {
				functionId = request.getServletPath();
			}
			DefaultThreadPool.getThreadPoolTaskExecutor().execute(new ExecLog("call", functionId,
					WebUtil.fetch(request, "sys.username"), spName, null, request.getRequestURI(), params,
					status, remark, execTime));
		} catch (Throwable e) {
			log.error("Cannot log the call of " + spName, e);
		}
	}

	/**
	 * Returns the lower-case procedure name of "{call [schema.]NAME(...)}", without the schema.
	 */
	private static String getProcName(String sql) {
		String name = sql.substring(sql.toLowerCase().indexOf("call") + 4).trim();
		int end = 0;
		while (end < name.length() && (Character.isLetterOrDigit(name.charAt(end)) || "_.$#".indexOf(name.charAt(end)) != -1)) {
			end++;
		}
		name = name.substring(0, end);
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	/**
	 * Binds a value as the given java.sql.Types type. Null, and "" for non-text types, bind NULL;
	 * an InputStream binds as binary; text converts to numbers, booleans and timestamps
	 * ("yyyy-MM-dd[ HH:mm:ss[.f]]").
	 */
	private static void setParam(PreparedStatement st, int index, int type, Object value) throws SQLException {
		boolean isText = type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
				|| type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB || type == Types.NCLOB;
		if (value == null || (!isText && "".equals(value))) {
			st.setNull(index, type);
		} else if (value instanceof InputStream) {
			st.setBinaryStream(index, (InputStream) value);
		} else if (isText) {
			st.setString(index, value.toString());
		} else {
			String s = value.toString().trim();
			switch (type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				st.setInt(index, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s));
				break;
			case Types.BIGINT:
				st.setLong(index, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s));
				break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				st.setDouble(index, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(s));
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				st.setBigDecimal(index, new BigDecimal(s));
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				st.setBoolean(index, value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(s) || "1".equals(s));
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				if (value instanceof java.util.Date) {
					st.setTimestamp(index, toSqlTimestamp((java.util.Date) value));
				} else {
					s = s.replace('T', ' ');
					st.setTimestamp(index, Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s));
				}
				break;
			default:
				st.setObject(index, value);
			}
		}
	}
}
