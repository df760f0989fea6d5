/*
 * Sends System.out into a UTF-8 buffer, runs five main methods, restores the stream in finally,
 * and matches the whole output against one pattern in call order.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.splogic.RefreshFunctionPath;
import com.wb.tool.JNAEncrypt;
import com.wb.util.ReleaseDbConnUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import ks.fintech.framework.utils.PathUtil;

import org.junit.jupiter.api.Test;

/** The main methods print their results. */
public class MainMethodsTest {
	@Test
	void mainsPrint() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Path.main(null);
			MenuEnum.main(null);
			JNAEncrypt.main(null);
			RefreshFunctionPath.main(null);
			ReleaseDbConnUtils.main(null);
		} finally {
			System.setOut(out);
		}
		// Dropping carriage returns lets the \n in the pattern match Windows line ends too.
		String text = buf.toString(StandardCharsets.UTF_8.name()).replace("\r", "");
		// \Q and \E quote the web content path so its characters are not read as regex syntax.
		assertTrue(text.matches("(?s)3200\n\\[0, 1, 2, .*, 3198, 3199\\]\nCOMMON_DATASOURCE\nADMIN\n.*\nWORKFLOW\n"
				+ "\\Q" + PathUtil.getWebContent() + "/wb/libs/libso\\E\n3\n\\d+\n"), text);
	}
}
