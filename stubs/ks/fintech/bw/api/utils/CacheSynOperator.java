// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.utils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.DateUtils;

/**
 * The shared change time of each cache, so that every node can tell when another node changed
 * what it caches. Table KS_CACHE_SYN holds one row per sync type (SYN_TYPE, CHANGE_TIME).
 */
public class CacheSynOperator {

	/**
	 * The change time of the type. A type with no row yet gets one, stamped now.
	 */
	public static Timestamp initSynData(SqlExecutor sqlExecutor, String synType) {
		return getLastChangeTime(sqlExecutor, synType);
	}

	/**
	 * The change time of the type, as initSynData.
	 */
	public static Timestamp getLastChangeTime(SqlExecutor sqlExecutor, String synType) {
		Map<String, Object> row = sqlExecutor.queryMap("SELECT CHANGE_TIME FROM KS_CACHE_SYN WHERE SYN_TYPE=?", synType);
		if (row != null && row.get("CHANGE_TIME") != null) {
			return toTimestamp(row.get("CHANGE_TIME"));
		}
		Timestamp now = DateUtils.getCurrentTimestamp();
		synDbUpdateTime(sqlExecutor, now, synType);
		return now;
	}

	/**
	 * Records ts as the change time of the type.
	 */
	public static void synDbUpdateTime(SqlExecutor sqlExecutor, Timestamp ts, String synType) {
		if (sqlExecutor.update("UPDATE KS_CACHE_SYN SET CHANGE_TIME=? WHERE SYN_TYPE=?", ts, synType) == 0) {
			sqlExecutor.update("INSERT INTO KS_CACHE_SYN(SYN_TYPE,CHANGE_TIME) VALUES(?,?)", synType, ts);
		}
	}

	/**
	 * The database time value (Timestamp, LocalDateTime or Date) as a Timestamp; null for null.
	 */
	public static Timestamp toTimestamp(Object value) {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value);
		}
		return new Timestamp(((Date) value).getTime());
	}
}
