/*
 * Checks the password rule and date parsing first, without any environment. It then starts the
 * Spring context and stores a user whose password is in the V7 form: md5 of md5(password) joined
 * with md5(user id). convertMd5 is expected to return true for a wrong password and false for the
 * right one. The stored password is then read back and must log in through jzbDeal, which leaves a
 * log row the test looks for.
 */
package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;
import com.wb.common.JZBLoginUtils;
import com.wb.common.UserCheckUtil;
import com.wb.common.Var;

import ks.fintech.framework.utils.SpringContextUtil;
import ks.fintech.user.eobj.UserEObj;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** Password rule, date parsing, V7 password conversion. */
public class CheckV7Md5pswTest {
	@Test
	void passwordRuleParseAndV7Conversion() throws Exception {
		assertNull(UserCheckUtil.checkPswRule("abc12345"));
		// A password of letters only breaks the rule, and the message returned is the one
		// configured under sys.session.pswRuleMsg.
		assertEquals(Var.getString("sys.session.pswRuleMsg"), UserCheckUtil.checkPswRule("abcdefgh"));
		assertEquals(java.sql.Date.valueOf("2024-01-05"), UserCheckUtil.parse("2024-01-05", "yyyy-MM-dd", java.sql.Date.class));

		TestEnv.init();
		try (FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml")) {
			JdbcTemplate db = spring.getBean(JdbcTemplate.class);
			// The nanoTime suffix gives each run a fresh user id, since the test inserts this row
			// and does not delete it.
			String id = "v7" + System.nanoTime();
			UserEObj user = new UserEObj();
			user.setUserId(id);
			user.setUserName(id);
			// For an id such as v7123, md5Hex("pw") and md5Hex("v7123") are two 32-character hex
			// strings. They are joined into 64 characters and hashed again to 32.
			user.setPassword(DigestUtils.md5Hex(DigestUtils.md5Hex("pw") + DigestUtils.md5Hex(id))); // the V7 form
			db.update("insert into WB_USER (USER_ID, USER_NAME, PASSWORD) values (?, ?, ?)", id, id, user.getPassword());
			MockHttpServletRequest request = new MockHttpServletRequest();
			assertTrue(CheckV7Md5psw.convertMd5(true, request, "ip", user, "other"));
			assertFalse(CheckV7Md5psw.convertMd5(true, request, "ip", user, "pw"));
			// The in-memory user still holds the V7 form, so the password is reread from WB_USER
			// to log in with whatever the conversion stored.
			user.setPassword(db.queryForObject("select PASSWORD from WB_USER where USER_ID=?", String.class, id));
			JZBLoginUtils.jzbDeal(TestEnv.aes("pw"), user); // the converted password logs in
			// The log row is looked up by the user name, which equals the unique id.
			assertEquals("密码转换成功", db.queryForObject("select MSG from WB_LOG where USER_NAME=?", String.class, id));
		} finally {
			// Clears the context held by SpringContextUtil so later tests do not reach this closed
			// context.
			new SpringContextUtil().setApplicationContext(null);
		}
	}
}
