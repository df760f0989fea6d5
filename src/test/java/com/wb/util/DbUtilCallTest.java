/*
 * Starts the test environment, loads DataPermBuffer and opens a Spring context once for all tests,
 * then closes it and clears the holder after them. run builds a POST request to /m, sets fileName
 * to the given id and the other named parameters to "x", puts a user in the session and calls
 * DbUtil.run. The first test runs a procedure call with sys.spLogic.isSpLogic false, then again
 * with it true, and waits for a row in wolfdata.T_EXEC_LOG. The second writes log rows directly
 * and exercises RunSqlLogic's query and update, including failing statements.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wb.TestEnv;
import com.wb.common.DataPermBuffer;
import com.wb.common.Var;
import com.wb.splogic.EcecLogWb;
import com.wb.splogic.util.RunSqlLogic;
import com.wb.thread.ExecLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ks.fintech.framework.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** Procedure calls through DbUtil.run, their logs, RunSqlLogic. */
public class DbUtilCallTest {
	/**
	 * Shared by both tests; set in init and closed in done.
	 */
	static JdbcTemplate db;
	static FileSystemXmlApplicationContext spring;

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		DataPermBuffer.load();
		spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml");
		db = spring.getBean(JdbcTemplate.class);
	}

	@AfterAll
	static void done() {
		spring.close();
		new SpringContextUtil().setApplicationContext(null);
		// Reloads Var so the values changed through TestEnv.setVar do not carry into other test
		// classes.
		Var.refreshCache();
	}

	static Object run(String sql, String id) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m");
		// Each input placeholder of the call, apart from sys.username, gets a request parameter of
		// the same name.
		for (String name : new String[] { "fileName", "OWNER", "OBJECT_NAME", "moduleTitle" }) {
			request.addParameter(name, name.equals("fileName") ? id : "x");
		}
		// The {?sys.username?} placeholder is filled from this session attribute.
		request.getSession().setAttribute("sys.username", "dbutil-test");
		try {
			return DbUtil.run(request, sql);
		} finally {
			// In finally, so whatever the run attached to the request is closed even when it
			// throws.
			WebUtil.closeObjects(request);
		}
	}

	@Test
	void callRunsOnTheDatabaseElseOnItsActionAndIsLogged() throws Exception {
		// Placeholders starting with @ are outputs, and integer. registers O_RETURN_CODE as an
		// integer; the result map holds both outputs by name.
		String sql = "{call P_FUNCTION_DESC({?fileName?},{?OWNER?},{?OBJECT_NAME?},{?moduleTitle?},{?sys.username?},"
				+ "{?@O_RETURN_MSG?},{?@integer.O_RETURN_CODE?})}";
		String id = "db" + System.nanoTime();
		TestEnv.setVar("sys.spLogic", "isSpLogic", false);
		Map<?, ?> outs = (Map<?, ?>) run(sql, id);
		assertEquals(0, outs.get("O_RETURN_CODE")); // an Integer, as registered
		assertEquals("执行成功", outs.get("O_RETURN_MSG"));
		// Exactly one WB_FUNCTION_DESC row must exist for the fresh id.
		assertEquals(1, db.queryForObject("select count(*) from WB_FUNCTION_DESC where FUNCTION_ID=?", Integer.class, id));

		TestEnv.setVar("sys.spLogic", "isSpLogic", true); // now FunctionDesc answers, and ExecLog logs it on a pool thread
		String id2 = "sp" + System.nanoTime();
		assertEquals(0, ((Map<?, ?>) run(sql, id2)).get("O_RETURN_CODE"));
		// The description is "x", the value every non-fileName parameter carries.
		assertEquals("x", db.queryForObject("select DESCRIPTION from WB_FUNCTION_DESC where FUNCTION_ID=?", String.class, id2));
		String log = "select OBJECT_TYPE, OBJECT_NOTE, STATUS, REMARK, URL from wolfdata.T_EXEC_LOG where EXEC_PARAMS like ?";
		List<Map<String, Object>> rows = Collections.emptyList();
		// The log row is written on another thread, so the query is retried up to 50 times, 100 ms
		// apart. It matches fileName:<id>; inside EXEC_PARAMS.
		for (int i = 0; i < 50 && rows.isEmpty(); i++, Thread.sleep(100)) {
			rows = db.queryForList(log, "%fileName:" + id2 + ";%");
		}
		assertEquals("{OBJECT_TYPE=PROCEDURE, OBJECT_NOTE=p_function_desc, STATUS=0, REMARK=执行成功, URL=/m}",
				rows.get(0).toString());
	}

	@Test
	void logRowsAndRunSqlLogic() throws Exception {
		String id = "log" + System.nanoTime();
		Map<String, Object> params = Collections.singletonMap("k", id);
		EcecLogWb.recordForSpLog("call", "f1", "u1", "p_a", "t", "/a", params, "0", "ok", 5);
		// The logger is built with null fields and zero only to call recordForSp.
		new ExecLog(null, null, null, null, null, null, null, null, null, 0)
				.recordForSp("sql", "f2", "u2", "p_b", "t", "/b", params, "-1", "bad", 6);
		// The map k to id is stored as EXEC_PARAMS "k:<id>;", which finds both rows. Per the
		// expected text, "call" is logged as PROCEDURE and "sql" as TABLE, and ordering by
		// OBJECT_NAME puts f1 first.
		assertEquals("[{OBJECT_TYPE=PROCEDURE, OBJECT_NAME=f1, OBJECT_NOTE=p_a, STATUS=0}, "
				+ "{OBJECT_TYPE=TABLE, OBJECT_NAME=f2, OBJECT_NOTE=p_b, STATUS=-1}]",
				db.queryForList("select OBJECT_TYPE, OBJECT_NAME, OBJECT_NOTE, STATUS from wolfdata.T_EXEC_LOG"
						+ " where EXEC_PARAMS=? order by OBJECT_NAME", "k:" + id + ";").toString());

		RunSqlLogic.update("insert into WB_LOG (MSG) values (?)", new Object[] { id });
		assertEquals("[{MSG=" + id + "}]", RunSqlLogic.getResultSet("select MSG from WB_LOG where MSG=?", new Object[] { id }).toString());
		// Both a query and an update naming an unknown column must throw.
		assertThrows(Exception.class, () -> RunSqlLogic.getResultSet("select NO_SUCH from WB_LOG", new Object[0]));
		assertThrows(Exception.class, () -> RunSqlLogic.update("insert into WB_LOG (NO_SUCH) values (?)", new Object[] { id }));
	}
}
