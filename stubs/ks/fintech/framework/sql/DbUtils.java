// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.sql;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import ks.fintech.framework.core.exception.KRuntimeException;

/**
 * JDBC helpers.
 */
public class DbUtils {

	/**
	 * The whole text of the clob, null for a null clob. Read errors throw KRuntimeException.
	 */
	public static String getClobString(Clob clob) {
		if (clob == null) {
			return null;
		}
		try {
			return clob.getSubString(1, (int) clob.length());
		} catch (SQLException e) {
			throw new KRuntimeException(e);
		}
	}

	/**
	 * Closes the connection if it is not null, ignoring errors.
	 */
	public static void closeQuietly(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// ignored
		}
	}
}
