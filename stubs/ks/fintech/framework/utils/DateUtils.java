// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import ks.fintech.framework.core.exception.KRuntimeException;

/**
 * Date helpers.
 */
public class DateUtils {

	/**
	 * Parses the text with the SimpleDateFormat pattern. Bad input throws KRuntimeException.
	 */
	public static Date parse(String dateStr, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(dateStr);
		} catch (Exception e) {
			throw new KRuntimeException("date format error! format:" + pattern + ",input:" + dateStr, e);
		}
	}

	/**
	 * Formats the date with the SimpleDateFormat pattern.
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The current time.
	 */
	public static Timestamp getCurrentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The current time, same as getCurrentTimestamp.
	 */
	public static Timestamp getNowTimestamp() {
		return getCurrentTimestamp();
	}
}
