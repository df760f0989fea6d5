package com.wb.common;

import java.io.File;

import ks.fintech.framework.utils.PathUtil;

/**
 * The start of the application. For now it only holds the webapp folders; both start from
 * PathUtil.getWebContent() so that code run outside the servlet container finds the files.
 */
public class Base {
	/**
	 * The webapp root folder.
	 */
	public static File path = new File(PathUtil.getWebContent());
	/**
	 * The folder holding the modules (.xwl files and their folder.json), wb/modules under path.
	 */
	public static File modulePath = new File(path, "wb/modules");
}
