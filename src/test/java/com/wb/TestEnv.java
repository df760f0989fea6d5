package com.wb;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.springframework.mock.jndi.SimpleNamingContext;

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
		Jndi.BOUND.put("java:comp/env/jdbc/wolf", dataSource("wolf"));
		Jndi.BOUND.put("java:comp/env/jdbc/wolfData", dataSource("wolfdata"));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		ready = true;
	}

	/**
	 * The default initial context factory, holding the bound names. Unlike an installed
	 * SimpleNamingContextBuilder it leaves contexts that name their own factory (LDAP's) real.
	 */
	public static class Jndi implements InitialContextFactory {
		static final Hashtable<String, Object> BOUND = new Hashtable<>();

		@SuppressWarnings("unchecked")
		@Override
		public Context getInitialContext(Hashtable<?, ?> env) {
			return new SimpleNamingContext("", BOUND, (Hashtable<String, Object>) env);
		}
	}

	public static DruidDataSource dataSource(String db) {
		DruidDataSource ds = new DruidDataSource();
		// max_statement_time: no runaway statement stays on the shared server; no bulk inserts:
		// MariaDB refuses them for INSERT ... SELECT batches
		ds.setUrl("jdbc:mariadb://127.0.0.1:" + System.getProperty("db.port", "3307") + "/" + db
				+ "?sessionVariables=sql_mode=ORACLE,max_statement_time=30&useBulkStmtsForInserts=false");
		ds.setUsername("wolf");
		ds.setPassword("wolf");
		ds.setMaxWait(10000);
		return ds;
	}
}
