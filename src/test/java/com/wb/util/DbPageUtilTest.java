package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.druid.pool.DruidDataSource;
import com.wb.TestEnv;
import com.wb.controls.page.PageHandlerFactory;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

/** The page handler is the one of the product name of the data source's database. */
public class DbPageUtilTest {
	@Test
	void handlerOfTheProductName() throws Exception {
		TestEnv.init();
		DruidDataSource ds = TestEnv.dataSource("wolf");
		ds.setUrl(ds.getUrl() + "&useMysqlMetadata=true"); // product name "MySQL"
		new InitialContext().rebind("java:comp/env/jdbc/mysqlName", ds);
		try {
			assertEquals(PageHandlerFactory.createPageHandler(RDTypeEnum.MYSQL).getClass(),
					DbPageUtil.getPageHandler("jdbc/mysqlName").getClass());
		} finally {
			ds.close();
		}
	}
}
