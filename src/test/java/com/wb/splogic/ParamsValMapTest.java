package com.wb.splogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wb.TestEnv;
import com.wb.common.DataPermBuffer;
import com.wb.util.DbUtil;
import com.wb.util.WebUtil;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** The data-permission filter: user USER may see resources A and C of type TYPE. */
public class ParamsValMapTest {
	private static final String USER = "dp" + System.nanoTime(), TYPE = "T" + USER;
	private static final JdbcTemplate DB = new JdbcTemplate(TestEnv.dataSource("wolf"));

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		DB.update("INSERT INTO WB_USER(USER_ID,USER_NAME) VALUES (?, ?)", USER, USER);
		DB.update("INSERT INTO KS_USER_ROLE VALUES (?, ?)", USER, USER);
		DB.update("INSERT INTO KS_ROLE_RESOUR VALUES (?, ?, 'A')", USER, TYPE);
		DB.update("INSERT INTO KS_ROLE_RESOUR VALUES (?, ?, 'C')", USER, TYPE);
		DataPermBuffer.load();
	}

	@AfterAll
	static void done() {
		DB.update("DELETE FROM WB_USER WHERE USER_ID=?", USER);
		DB.update("DELETE FROM KS_USER_ROLE WHERE USER_ID=?", USER);
		DB.update("DELETE FROM KS_ROLE_RESOUR WHERE ROLE_ID=?", USER);
	}

	private static MockHttpServletRequest request(String user, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("sys.username", user);
		if (value != null) {
			request.setParameter(TYPE, value);
		}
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
