package com.wb;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Binds the data sources under the JNDI names that Tomcat gives them, so that tests drive the
 * program's classes in-process on the MariaDB that bin/db.sh starts.
 */
@SuppressWarnings("deprecation")
public class TestEnv {
	private static boolean ready;

	public static synchronized void init() throws Exception {
		if (ready)
			return;
		SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		builder.bind("java:comp/env/jdbc/wolf", dataSource("wolf"));
		builder.bind("java:comp/env/jdbc/wolfData", dataSource("wolfdata"));
		ready = true;
	}

	public static DruidDataSource dataSource(String db) {
		DruidDataSource ds = new DruidDataSource();
		ds.setUrl("jdbc:mariadb://127.0.0.1:" + System.getProperty("db.port", "3307") + "/" + db
				+ "?sessionVariables=sql_mode=ORACLE");
		ds.setUsername("wolf");
		ds.setPassword("wolf");
		return ds;
	}
}
