package com.wb.splogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;
import com.wb.common.DataPermBuffer;
import com.wb.common.Var;
import com.wb.util.DbUtil;
import com.wb.util.WebUtil;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
			return (Map<?, ?>) DbUtil.run(request, sql);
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
}
