package com.wb.splogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wb.TestEnv;
import com.wb.common.DataPermBuffer;
import com.wb.util.DbUtil;
import com.wb.util.WebUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The data-permission filter: user USER may see resources A and C of type TYPE. */
public class ParamsValMapTest {
	private static final String USER = "dp" + System.nanoTime(), TYPE = "T" + USER;

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		sql("INSERT INTO WB_USER(USER_ID,USER_NAME) VALUES ('" + USER + "','" + USER + "')",
				"INSERT INTO KS_USER_ROLE VALUES ('" + USER + "','" + USER + "')",
				"INSERT INTO KS_ROLE_RESOUR VALUES ('" + USER + "','" + TYPE + "','A')",
				"INSERT INTO KS_ROLE_RESOUR VALUES ('" + USER + "','" + TYPE + "','C')");
		DataPermBuffer.load();
	}

	@AfterAll
	static void done() throws Exception {
		sql("DELETE FROM WB_USER WHERE USER_ID='" + USER + "'", "DELETE FROM KS_USER_ROLE WHERE USER_ID='" + USER + "'",
				"DELETE FROM KS_ROLE_RESOUR WHERE ROLE_ID='" + USER + "'");
	}

	private static void sql(String... sqls) throws Exception {
		try (Connection conn = DbUtil.getConnection(); Statement st = conn.createStatement()) {
			for (String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	private static MockHttpServletRequest request(String user, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("sys.username", user);
		if (value != null)
			request.setParameter(TYPE, value);
		return request;
	}

	@Test
	void runKeepsOnlyPermittedValues() throws Exception {
		MockHttpServletRequest request = request(USER, "A,B,C");
		try {
			ResultSet rs = (ResultSet) DbUtil.run(request, "SELECT {?" + TYPE + "?} AS V FROM dual");
			rs.next();
			assertEquals("A,C", rs.getString("V"));
		} finally {
			WebUtil.closeObjects(request);
		}
	}

	@Test
	void noValueGivesAllPermittedAndNoPermissionGivesNull() throws Exception {
		String sql = "{?" + TYPE + "?}";
		assertEquals("A,C", ParamsValMap.getDate(false, sql, request(USER, null)).get(TYPE));
		assertNull(ParamsValMap.getDate(false, sql, request("nobody" + USER, "A")).get(TYPE));
	}
}
