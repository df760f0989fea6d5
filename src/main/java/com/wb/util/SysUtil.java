package com.wb.util;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.IdUtil;

/**
 * System helpers.
 */
public class SysUtil {
	/**
	 * A new id, unique across the application: a 19-digit, time-ordered number as text.
	 */
	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}

	/**
	 * The message of the innermost cause of e; the class name of that cause when it has no
	 * message.
	 */
	public static String getRootError(Throwable e) {
		Throwable root = ExceptionUtil.getRootCause(e);
		String message = root.getMessage();
		return StringUtil.isEmpty(message) ? root.getClass().getName() : message;
	}
}
