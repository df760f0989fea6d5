/*
 * Checks several static helpers with fixed inputs and no database: a config property, path
 * trimming, the login mode choice stored in the session, key renaming, null-to-number conversion,
 * SQL text with parameters inlined, and FlowEntrustE's string helpers.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.common.LoginMode;
import com.wb.common.Path;
import com.wb.splogic.FlowEntrustE;
import com.wb.splogic.util.SPUtils;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** PropKit, Path, LoginMode, the SPUtils helpers, FlowEntrustE's string helpers. */
public class HelperCallsTest {
	@Test
	void helpers() throws Exception {
		assertEquals("3025", PropKit.getProperty("mail.smtp.port"));
		// Backslashes and doubled slashes become single forward slashes, and everything before
		// modules is dropped; a path without modules comes back unchanged.
		assertEquals("modules/a/b.xwl", Path.getRelativePath("C:\\app\\wb\\modules\\a//b.xwl"));
		assertEquals("no/marker", Path.getRelativePath("no/marker"));

		MockHttpSession session = new MockHttpSession();
		// The first flag gives sso whatever the second is, the second alone gives ldap, and
		// neither gives login; the session keeps the last mode set.
		assertEquals("sso", LoginMode.setLoginMode(session, true, true));
		assertEquals("ldap", LoginMode.setLoginMode(session, false, true));
		assertEquals("login", LoginMode.setLoginMode(session, false, false));
		assertEquals("login", session.getAttribute(LoginMode.LOGIN_MODE_KEY));

		// REPORT_ID_OLD becomes the camel-case key reportIdOld with its value kept.
		assertEquals("{reportIdOld=x}", SPUtils.checkMap(Collections.singletonMap("REPORT_ID_OLD", "x")).toString());
		// 12 + 0 + 0 = 12, so both the empty string and null convert to 0.
		assertEquals(12, SPUtils.convertNull("12") + SPUtils.convertNull("") + SPUtils.convertNull(null));
		// Each ? is replaced in order, the string quoted and the number bare, while the % inside
		// the like literal is left alone.
		assertEquals("a='x' and b=1 and c like '%'", SPUtils.printRealSql("a=? and b=? and c like '%'", new Object[] { "x", 1 }));

		// Returns the first comma-separated item.
		assertEquals("a", FlowEntrustE.regexpSubstr("a,b"));
		assertEquals(2, FlowEntrustE.getCount("a,ab,abc", "ab"));
		assertEquals(0, FlowEntrustE.getCount("abc", "b")); // counted only in lists
	}
}
