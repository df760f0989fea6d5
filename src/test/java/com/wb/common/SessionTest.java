/*
 * Inserts two WB_USER rows whose password is MD5 of pw4, one with status 1 and one with status 3,
 * plus a role for the first. It then posts logins through Session.login on mock requests and
 * checks the response status and the session attributes. It also calls JZBLoginUtils.jzbDeal
 * directly for a user with no stored password and, with Var.ldapLogin switched on, for a user with
 * status 3.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wb.TestEnv;

import ks.fintech.framework.core.exception.KException;
import ks.fintech.user.eobj.UserEObj;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Login of a user of WB_USER with the password as the login page sends it (AES256). */
public class SessionTest {
	/**
	 * The nanoTime suffix keeps each run's user ids apart from rows left by earlier runs.
	 */
	private static final String ID = "s4" + System.nanoTime();

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		JdbcTemplate db = new JdbcTemplate(TestEnv.dataSource("wolf"));
		// The insert is positional, so the values follow WB_USER's column order; the bound status
		// is 1 for the usable user and 3 for the one with suffix L.
		String insert = "INSERT INTO WB_USER VALUES (?, ?, ?, MD5('pw4'), ?, '0', 'd1', 'p1', '')";
		db.update(insert, ID, ID, "S4", 1);
		db.update(insert, ID + "L", ID + "L", "S4L", 3);
		// This role row is what the first test expects back as sys.roles.
		db.update("INSERT INTO KS_USER_ROLE VALUES (?, 's4role')", ID);
	}

	private static MockHttpServletRequest login(String user, String password, int status) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m");
		request.setParameter("username", user);
		request.setParameter("password", password);
		MockHttpServletResponse response = new MockHttpServletResponse();
		Session.login(request, response);
		assertEquals(status, response.getStatus());
		return request;
	}

	@Test
	void loginFillsTheSession() throws Exception {
		MockHttpServletRequest request = login(ID, TestEnv.aes("pw4"), 200);
		assertEquals(ID, request.getSession().getAttribute("sys.user"));
		assertEquals("S4", request.getSession().getAttribute("sys.dispname"));
		assertArrayEquals(new String[] { "s4role" }, (String[]) request.getSession().getAttribute("sys.roles"));
		assertEquals("login", request.getSession().getAttribute(LoginMode.LOGIN_MODE_KEY));
	}

	@Test
	void loginRefusesWrongUndecryptableLockedOrUnknown() throws Exception {
		// Each refusal answers 401 and creates no session: a wrong password, a password that is
		// not AES-encrypted, the status-3 user, and an id with no row.
		assertNull(login(ID, TestEnv.aes("pw5"), 401).getSession(false));
		assertNull(login(ID, "pw4", 401).getSession(false));
		assertNull(login(ID + "L", TestEnv.aes("pw4"), 401).getSession(false));
		assertNull(login(ID + "X", TestEnv.aes("pw4"), 401).getSession(false));
	}

	@Test
	void jzbDealRefusesAFailedCheckAndALockedLdapUser() throws Exception {
		UserEObj user = new UserEObj();
		user.setUserName(ID); // no stored password: the check fails
		assertEquals("userLoginError", assertThrows(KException.class, () -> JZBLoginUtils.jzbDeal(TestEnv.aes("pw4"), user)).getMessage());
		// Var.ldapLogin is static and shared, so it is saved and put back in finally to keep later
		// tests on the database check.
		boolean ldapLogin = Var.ldapLogin;
		Var.ldapLogin = true;
		try {
			user.setUserName("alice"); // binds on the AD stand-in, but locked here
			// Status 3 matches the locked row above, and jzbDeal answers userLocked for it even on
			// the LDAP path.
			user.setStatus(3);
			assertEquals("userLocked", assertThrows(KException.class, () -> JZBLoginUtils.jzbDeal(TestEnv.aes("alice-pw"), user)).getMessage());
		} finally {
			Var.ldapLogin = ldapLogin;
		}
	}
}
