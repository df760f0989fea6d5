/*
 * Base for native-library encryptors: subclasses supply encrypt, and getLibPath gives the folder
 * holding the native libraries, the web content path plus /wb/libs/libso.
 */
package com.wb.tool;

import ks.fintech.framework.utils.PathUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JNAEncrypt {
	private static Log log = LogFactory.getLog(JNAEncrypt.class);

	abstract String encrypt(String origin, String key);

	public String getLibPath() {
		String path = PathUtil.getWebContent();
		String libsoPath = path + "/wb/libs/libso";
		log.debug(libsoPath);
		if (libsoPath == null || libsoPath.trim().equals("")) {
			log.error("加载so文件路径失败");
			return "";
		}
		return libsoPath;
	}

	/**
	 * Prints that path via a throwaway subclass whose encrypt returns null.
	 */
	public static void main(String[] args) {

		JNAEncrypt jna = new JNAEncrypt() {
			@Override
			String encrypt(String origin, String key) {
				return null;
			}
		};
		String path = jna.getLibPath();
		System.out.println(path);
	}
}
