package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;
import com.wb.controls.page.PageHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Job 34: the page handler of the default data source's database pages a query. */
public class DbPageUtilTest {
	@Test
	void secondPageOfOneRow() throws Exception {
		TestEnv.init();
		PageHandler handler = DbPageUtil.getPageHandler(null);
		String sql = handler.getPageSql("select USER_ID from WB_USER where USER_ID in ('admin', 'u1', 'u2') order by USER_ID");
		Object[] params = handler.getPageParams(1, 1);
		try (Connection conn = DbUtil.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			rs.next();
			assertEquals("u1", rs.getString(1));
			assertEquals(false, rs.next());
		}
	}
}
