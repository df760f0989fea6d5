package com.wb.splogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.druid.pool.DruidDataSource;
import com.wb.TestEnv;
import com.wb.common.DataPermBuffer;
import com.wb.common.Var;
import com.wb.util.DbUtil;
import com.wb.util.WebUtil;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.mock.web.MockHttpServletRequest;

/** DbUtil.run's procedure calls routed to the ActionFactory actions (sys.spLogic.isSpLogic on). */
public class SpLogicActionsTest {
	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		DataPermBuffer.load();
		TestEnv.setVar("sys.spLogic", "isSpLogic", true);
	}

	@AfterAll
	static void done() {
		Var.refreshCache();
	}

	static Map<?, ?> call(String sql, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		request.getSession().setAttribute("sys.user", "splogic-test");
		try {
			Map<Object, Object> map = new HashMap<>((Map<?, ?>) DbUtil.run(request, sql));
			if (map.get("result") instanceof ResultSet) { // read while the request lasts
				map.put("result", new RowMapperResultSetExtractor<>(new ColumnMapRowMapper()).extractData((ResultSet) map.get("result")));
			}
			return map;
		} finally {
			WebUtil.closeObjects(request); // as Base does when the request ends
		}
	}

	@Test
	void unregisteredNamesReachTheirActions() throws Exception {
		// No such procedures in the database: only the actions answer. All but PrsFlowQ fail on
		// the stand-in's limits (table(f(?)), rtrim(x, ',')) and say so.
		assertEquals(0, call("{call p_prs_flow_q({?page_num?})}", "page_num", "1").get("O_RETURN_CODE"));
		for (String name : new String[] { "p_get_user_path", "p_prs_list_sub_q" }) {
			assertEquals(-1, call("{call " + name + "({?page_num?})}", "page_num", "1").get("O_RETURN_CODE"));
		}
	}

	@Test
	void failuresGiveCodeAndMessage() throws Exception {
		Map<?, ?> map = call("{call p_prs_list_main_q({?page_num?})}", "page_num", "0");
		assertEquals(-1, map.get("O_RETURN_CODE"));
		assertEquals("执行失败", map.get("O_RETURN_MSG"));
		map = call("{call p_prs_flow_q({?page_num?})}", "page_num", "x");
		assertEquals(-1, map.get("O_RETURN_CODE"));
		assertEquals("For input string: \"x\"", map.get("O_RETURN_MSG"));
	}

	@Test
	void successesGiveCodeZero() throws Exception {
		assertEquals(0, call("{call p_prs_flow_list_e({?op_flag?})}", "op_flag", "0").get("O_RETURN_CODE"));
		assertEquals(0, call("{call p_flow_entrust_e({?i_op_flag?},{?client?},{?entrust_type?},{?entrust_business?},{?sys.user?})}",
				"i_op_flag", "1", "client", "c" + System.nanoTime(), "entrust_type", "0", "entrust_business", "a,b").get("O_RETURN_CODE"));
	}

	static DruidDataSource wolf() throws Exception {
		return (DruidDataSource) new InitialContext().lookup("java:comp/env/jdbc/wolf");
	}

	@Test
	void listsCountAndPageTheirRows() throws Exception {
		// three flows of one user, stored oldest first, titled alike but not so named
		JdbcTemplate db = new JdbcTemplate(wolf());
		String n = "q" + System.nanoTime();
		for (int i = 1; i <= 3; i++) {
			db.update("insert into WB_FLOW_LIST (LIST_ID,FLOW_ID,TITLE,FLOW_NAME,STATUS,LAST_MODIFY_DATE) values (?,?,?,'f',1,?)",
					n + i, n + i, "T" + n, java.sql.Date.valueOf("200" + i + "-01-01"));
			db.update("insert into WB_FLOW_USER values (?,?,1,0)", n + i, n);
		}
		Map<?, ?> map = call("{call p_prs_flow_q({?user_id?},{?type?},{?begin_date?},{?end_date?},{?title?},{?page_num?},{?page_size?})}",
				"user_id", n, "type", "1", "begin_date", "2000", "end_date", "2999", "title", "T" + n, "page_num", "0", "page_size", "1");
		assertEquals(3, map.get("O_TOTAL_COUNT"));
		List<?> rows = (List<?>) map.get("result");
		assertEquals(n + 3, ((Map<?, ?>) rows.get(0)).get("flowId")); // the newest first
	}

	@Test
	void formTemplatesKeepEveryRow() throws Exception {
		JdbcTemplate db = new JdbcTemplate(wolf());
		String n = "m" + System.nanoTime();
		db.update("insert into WB_FORM_DESIGNER (REPORT_ID,REPORT_NAME) values (?,'r')", n);
		for (int i = 1; i <= 2; i++) { // two fields alike
			db.update("insert into WB_FORM_DESIGNER_DETAIL (REPORT_ID,POS,COL_ID,COL_NAME,CONTROL_TYPE,IS_NULL,PK_ID) values (?,?,'A','A','1','1',?)", n, i, n + i);
		}
		assertEquals(0, call("{call p_model_copy({?i_report_id?},{?i_report_name?},{?report_id_old?})}",
				"i_report_id", "c" + n, "i_report_name", "c", "report_id_old", n).get("O_RETURN_CODE"));
		assertEquals(2, db.queryForObject("select count(distinct PK_ID) from WB_FORM_DESIGNER_DETAIL where REPORT_ID=?", Integer.class, "c" + n));
		assertEquals(2, ((List<?>) call("{call p_model_create({?i_report_id?})}", "i_report_id", "c" + n).get("result")).size());
	}

	@Test
	void replacedUserIsLoggedUnderTheFlow() throws Exception {
		JdbcTemplate db = new JdbcTemplate(wolf());
		String n = "r" + System.nanoTime();
		db.update("insert into WB_FLOW_LIST (LIST_ID,FLOW_ID) values (?,?)", n, "F" + n);
		assertEquals(0, call("{call p_prs_flow_list_e({?flow_version?},{?op_flag?},{?route_id?},{?old_value?},{?new_value?})}",
				"flow_version", "新版流程", "op_flag", "2", "route_id", n, "old_value", "a(o" + n + ")", "new_value", "b(n" + n + ")").get("O_RETURN_CODE"));
		assertEquals("F" + n, db.queryForObject("select ROUTEID from wolfdata.T_ROUTE_OP_LOG where NEW_VALUE=?", String.class, "n" + n));
	}

	@Test
	void saveMenuGivesBackItsConnection() throws Exception {
		int active = wolf().getActiveCount();
		SaveMenu.getData();
		assertEquals(active, wolf().getActiveCount());
	}
}
