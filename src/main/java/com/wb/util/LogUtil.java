package com.wb.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes log rows into the table WB_LOG (LOG_DATE, USER_NAME, IP, LOG_TYPE, MSG).
 * Logging never throws: a row that cannot be written is only reported to the application log.
 */
public class LogUtil {
	private static Log log = LogFactory.getLog(LogUtil.class);
	/** LOG_TYPE of the rows written by error. Callers pass 1 for information. */
	private static final int ERROR_TYPE = 3;

	/**
	 * Records an error message without user or address.
	 */
	public static void error(String msg) {
		log.error(msg);
		log(null, null, ERROR_TYPE, msg);
	}

	/**
	 * Records a message of the given type for a user and its IP address.
	 */
	public static void log(String userName, String ip, int type, String msg) {
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = DbUtil.getConnection();
			st = conn.prepareStatement("insert into WB_LOG (LOG_DATE,USER_NAME,IP,LOG_TYPE,MSG) values (?,?,?,?,?)");
			st.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			st.setString(2, userName);
			st.setString(3, ip);
			st.setInt(4, type);
			st.setString(5, msg);
			st.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Throwable e) {
			log.error("Cannot write WB_LOG row: " + e);
		} finally {
			DbUtil.close(st);
			DbUtil.close(conn);
		}
	}
}
