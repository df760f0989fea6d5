package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wb.TestEnv;

import ks.fintech.framework.utils.SpringContextUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class UserCheckUtilTest {
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		jdbc = new JdbcTemplate(TestEnv.dataSource("wolf"));
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("jdbcTemplate", JdbcTemplate.class, () -> jdbc);
		context.refresh();
		new SpringContextUtil().setApplicationContext(context);
	}

	@AfterAll
	static void done() {
		new SpringContextUtil().setApplicationContext(null);
		Var.refreshCache();
	}

	@Test
	void pswDateBeforeComparesTheHistoryWithTheDate() throws Exception {
		String id = "uc" + System.nanoTime();
		jdbc.update("insert into WB_PASSWORD_HISTORY (USER_ID, PASSWORD, CREATE_DATE) values (?, 'x', sysdate)", id);
		TestEnv.setVar("sys.session", "changePwdBerfore", "2000-01-01");
		assertNull(new UserCheckUtil().checkPswDateBefore("psw", id));
		assertEquals(Var.getString("sys.session.changePwdBerforeMsg"), new UserCheckUtil().checkPswDateBefore("psw", id + "X")); // another user's change
		TestEnv.setVar("sys.session", "changePwdBerfore", "2999-01-01");
		assertEquals(Var.getString("sys.session.changePwdBerforeMsg"), new UserCheckUtil().checkPswDateBefore("psw", id));
	}
}
