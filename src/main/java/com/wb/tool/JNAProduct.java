/*
 * Returns a JNALibPassSo for "pass" and for every other type name.
 */
package com.wb.tool;

public class JNAProduct {
	public static JNAEncrypt loadSoLib(String soType) {
		switch (soType) {
		case "pass":
			return new JNALibPassSo();
		}
		return new JNALibPassSo();
	}
}
