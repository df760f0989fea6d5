/*
 * Encrypts a string by calling the secret function of the native library named pass through JNA,
 * adding the library folder to JNA's search path first.
 */
package com.wb.tool;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JNALibPassSo extends JNAEncrypt {
	private static Log log = LogFactory.getLog(JNALibPassSo.class);

	private static final String SO = "pass";

	private interface JnaPass extends Library {
		void secret(String basestring, int baselen, String pswd_ch, Pointer mpassword);

		/**
		 * Loaded when JnaPass is first used, which comes after addSearchPath in encrypt.
		 */
		JnaPass library = Native.loadLibrary(SO, JnaPass.class);
	}


	@Override
	public String encrypt(String origin, String key) {
		NativeLibrary.addSearchPath(SO, super.getLibPath());
		System.setProperty("jna.encoding", "utf-8");
		int len = key.length();
		String mm = "";
		// The native call writes its result into this 50-byte buffer, read back up to the first
		// NUL.
		Pointer p_mm = new Memory(50);
		p_mm.setString(0, mm);
		JnaPass.library.secret(key, len, origin, p_mm);
		log.debug("加密后字符串: " + p_mm.getString(0));
		return p_mm.getString(0);
	}
}
