package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Calls the native library the build compiles from stubs/standin/pass.c: hex of origin XOR key.
 */
public class JNAProductTest {
	@Test
	void passEncryptsThroughTheLibrary() {
		// 'a'^'k' = 0a, 'b'^'z' = 18, 'c'^'k' = 08
		assertEquals("0a1808", JNAProduct.loadSoLib("pass").encrypt("abc", "kz"));
	}
}
