/*
 * Writes one row to t_Exec_Log for an executed stored procedure or table operation. The row
 * records the user, start time, target, parameters, status, URL and duration. Each record method
 * opens its own connection, preferring Var.wolfDataConn and falling back to
 * DbUtil.getConnection(""), inserts through SPUtils.executeUpdate and closes the connection in
 * finally. Failures are logged and not rethrown. transMapToString flattens the parameter map into
 * the EXEC_PARAMS text.
 */
package com.wb.splogic;

import com.wb.common.Var;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;
import com.wb.util.SysUtil;

import java.sql.Connection;
import java.util.Map;

import ks.fintech.framework.utils.DateUtils;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcecLogWb {
	private static final Logger logger = LoggerFactory
			.getLogger(EcecLogWb.class);

	/**
	 * This method catches Throwable, so even Errors raised during the insert are logged here and
	 * never reach the caller.
	 */
	public static void recordForSpLogic(String type, String functionId,
			String userName, String spName, String title, String url,
			Map<String, Object> paramValMap, String status, String remark,
			long execTime) {
		Connection conn = null;

		try {
			// If the configured connection cannot be obtained, the default one is tried; an
			// exception from that fallback reaches the outer catch.
			try {
				conn = DbUtil.getConnection(Var.wolfDataConn);
			} catch (Exception e) {
				conn = DbUtil.getConnection("");
			}
			// END_TIME is fixed to null, so the 12 columns take 11 parameters, in the order
			// insertLogObj is filled below.
			String insertLogsql = "insert into t_Exec_Log(LOG_ID,USER_LOGIN,\r\n"
					+ "       BEGIN_TIME,END_TIME,OBJECT_TYPE,OBJECT_NAME,\r\n"
					+ "       OBJECT_NOTE,EXEC_PARAMS,REMARK,STATUS,URL,EXEC_TIME)\r\n"
					+ "    values\r\n"
					+ "      (?,?,?,null,?,?,?,?,?,?,?,?)";
			Object[] insertLogObj = new Object[11];
			insertLogObj[0] = SysUtil.getId();
			insertLogObj[1] = userName;
			insertLogObj[2] = DateUtils.getCurrentTimestamp();
			// Only a type of exactly call is logged as PROCEDURE; anything else, including null,
			// becomes TABLE.
			if ("call".equals(type)) {
				insertLogObj[3] = "PROCEDURE";
			} else {
				insertLogObj[3] = "TABLE";
			}
			insertLogObj[4] = functionId;
			insertLogObj[5] = spName;
			insertLogObj[6] = transMapToString(paramValMap);
			insertLogObj[7] = remark;
			insertLogObj[8] = status;
			insertLogObj[9] = url;
			insertLogObj[10] = execTime;
			SPUtils.executeUpdate(conn, insertLogsql, insertLogObj);
		} catch (Throwable e) {
			logger.error("", e);
			LogUtil.error(e.getMessage());
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * This does the same insert as recordForSpLogic, but catches only Exception and also builds a
	 * comma-joined text of all its arguments.
	 */
	public static void recordForSpLog(String type, String functionId,
			String userName, String spName, String title, String url,
			Map<String, Object> paramValMap, String status, String remark,
			long execTime) {
		Connection conn = null;

		StringBuffer sb = new StringBuffer();
		try {
			try {
				conn = DbUtil.getConnection(Var.wolfDataConn);
			} catch (Exception e) {
				conn = DbUtil.getConnection("");
			}
			String insertLogsql = "insert into t_Exec_Log(LOG_ID,USER_LOGIN,\r\n"
					+ "       BEGIN_TIME,END_TIME,OBJECT_TYPE,OBJECT_NAME,\r\n"
					+ "       OBJECT_NOTE,EXEC_PARAMS,REMARK,STATUS,URL,EXEC_TIME)\r\n"
					+ "    values\r\n"
					+ "      (?,?,?,null,?,?,?,?,?,?,?,?)";

			// The map text is computed once and used both in sb and as the EXEC_PARAMS parameter.
			String mapString = transMapToString(paramValMap);
			sb.append(type).append(",").append(functionId).append(",")
					.append(userName).append(",").append(spName).append(",")
					.append(title).append(",").append(url).append(",")
					.append(mapString).append(",").append(status).append(",")
					.append(remark).append(",").append(execTime);

			Object[] insertLogObj = new Object[11];
			insertLogObj[0] = SysUtil.getId();
			insertLogObj[1] = userName;
			insertLogObj[2] = DateUtils.getCurrentTimestamp();
			if ("call".equals(type)) {
				insertLogObj[3] = "PROCEDURE";
			} else {
				insertLogObj[3] = "TABLE";
			}
			insertLogObj[4] = functionId;
			insertLogObj[5] = spName;
			insertLogObj[6] = mapString;
			insertLogObj[7] = remark;
			insertLogObj[8] = status;
			insertLogObj[9] = url;
			insertLogObj[10] = execTime;
			SPUtils.executeUpdate(conn, insertLogsql, insertLogObj);
		} catch (Exception e) {
			logger.error("", e);
			LogUtil.error(e.getMessage());
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * Each entry becomes key:value; with null values written as empty text, in the map's iteration
	 * order. Example: {a=1, b=null} gives a:1;b:; and a null map gives an empty string.
	 */
	public static String transMapToString(Map<String, Object> map) {
		StringBuffer sb = new StringBuffer();
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				sb.append(entry.getKey()).append(":")
						.append(ObjectUtils.toString(entry.getValue(), ""))
						.append(";");
			}
		}

		return sb.toString();
	}
}
