package com.wb.util;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {
	/**
	 * Formats date with a SimpleDateFormat pattern such as "yyyy-MM-dd"; null gives null.
	 */
	public static String format(Date date, String format) {
		return cn.hutool.core.date.DateUtil.format(date, format);
	}
}
