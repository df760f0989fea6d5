package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wb.TestEnv;
import com.wb.tool.AES256;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Login of a user of WB_USER with the password as the login page sends it (AES256). */
public class SessionTest {
	private static final String ID = "s4" + System.nanoTime();

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		try (Connection conn = TestEnv.dataSource("wolf").getConnection(); Statement st = conn.createStatement()) {
			st.executeUpdate("INSERT INTO WB_USER VALUES ('" + ID + "', '" + ID + "', 'S4', MD5('pw4'), 1, '0', 'd1', 'p1', '')");
			st.executeUpdate("INSERT INTO WB_USER VALUES ('" + ID + "L', '" + ID + "L', 'S4L', MD5('pw4'), 3, '0', 'd1', 'p1', '')");
			st.executeUpdate("INSERT INTO KS_USER_ROLE VALUES ('" + ID + "', 's4role')");
		}
	}

	private static String aes(String text) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AES256.password.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), all = new byte[16 + body.length];
		System.arraycopy(body, 0, all, 16, body.length);
		return Base64.getEncoder().encodeToString(all);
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
		MockHttpServletRequest request = login(ID, aes("pw4"), 200);
		assertEquals(ID, request.getSession().getAttribute("sys.user"));
		assertEquals("S4", request.getSession().getAttribute("sys.dispname"));
		assertArrayEquals(new String[] { "s4role" }, (String[]) request.getSession().getAttribute("sys.roles"));
		assertEquals("login", request.getSession().getAttribute(LoginMode.LOGIN_MODE_KEY));
	}

	@Test
	void loginRefusesWrongUndecryptableLockedOrUnknown() throws Exception {
		assertNull(login(ID, aes("pw5"), 401).getSession(false));
		assertNull(login(ID, "pw4", 401).getSession(false));
		assertNull(login(ID + "L", aes("pw4"), 401).getSession(false));
		assertNull(login(ID + "X", aes("pw4"), 401).getSession(false));
	}
}
