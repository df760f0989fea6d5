/*
 * Drives the Base filter in-process against the source modules folder and the database TestEnv
 * binds. run puts a user and the given roles into the session, then calls doFilter with a chain
 * that writes chain, so each test reads the filter's status or the module's own answer.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The start filter on the shipped modules: who may run one and what it answers. */
public class BaseTest {
	private static File modulePath;

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		// Base.modulePath is static, so the old value is kept for done to put back for later test
		// classes.
		modulePath = Base.modulePath;
		// Resolved against the working directory, so the tests must start from the project root.
		Base.modulePath = new File("src/main/webapp/wb/modules").getAbsoluteFile();
	}

	@AfterAll
	static void done() {
		Base.modulePath = modulePath;
	}

	private static MockHttpServletResponse run(MockHttpServletRequest request, String... roles) throws Exception {
		// With no roles the session gets no user, which is the 401 case below.
		if (roles.length > 0) {
			request.getSession().setAttribute("sys.user", "b4");
			request.getSession().setAttribute("sys.roles", roles);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new Base().doFilter(request, response, (req, res) -> res.getWriter().write("chain"));
		return response;
	}

	@Test
	void refusesModuleBeforeAndWithoutRole() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/m");
		request.setServletPath("/m");
		request.setParameter("xwl", "admin/updateFlowDealUser");
		assertEquals(401, run(request).getStatus());
		// The same request runs again, first with a role that lacks the module and then as admin
		// on an absent module.
		assertEquals(403, run(request, "user").getStatus());
		request.setParameter("xwl", "admin/none");
		assertEquals(404, run(request, "admin").getStatus());
	}

	@Test
	void runsModuleWithParamsAsAttributes() throws Exception {
		String id = "b4" + System.nanoTime();
		// The same id in both columns makes the expected answer exactly that one id.
		new JdbcTemplate(TestEnv.dataSource("wolf")).update("INSERT INTO KS_USER_ROLE VALUES (?, ?)", id, id);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/main");
		request.setServletPath("/main");
		request.setParameter("xwl", "tools/roleUsers");
		request.setParameter("roleId", id);
		MockHttpServletResponse response = run(request, "user");
		assertEquals(200, response.getStatus());
		assertEquals("[\"" + id + "\"]", response.getContentAsString());
	}
}
