package com.wb;

import com.alibaba.druid.pool.DruidDataSource;
import com.wb.common.SysConfigOperator;
import com.wb.common.Var;
import com.wb.tool.AES256;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.json.JSONObject;
import org.springframework.mock.jndi.SimpleNamingContext;

/**
 * Binds the data sources under the JNDI names that Tomcat gives them, so that tests drive the
 * program's classes in-process on the MariaDB that bin/db.sh starts.
 */
@SuppressWarnings("deprecation")
public class TestEnv {
	private static boolean ready;

	public static synchronized void init() throws Exception {
		if (ready) {
			return;
		}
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
		ds.setUrl("jdbc:mariadb://127.0.0.1:3307/" + db
				+ "?sessionVariables=sql_mode=ORACLE,max_statement_time=30&useBulkStmtsForInserts=false");
		ds.setUsername("wolf");
		ds.setPassword("wolf");
		ds.setMaxWait(10000);
		return ds;
	}

	/** The text as the login page sends a password: Base64 of a 16-byte IV and the AES-256-CBC body. */
	public static String aes(String text) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AES256.password.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), all = new byte[16 + body.length];
		System.arraycopy(body, 0, all, 16, body.length);
		return Base64.getEncoder().encodeToString(all);
	}

	/** Sets the var group.name (group as "sys.session") in memory: Var's private setBuffer takes the edited tree. */
	public static void setVar(String group, String name, Object value) throws Exception {
		JSONObject tree = SysConfigOperator.readConfig("var"), node = tree;
		for (String part : group.split("\\.")) {
			node = node.getJSONObject(part);
		}
		node.getJSONArray(name).put(0, value);
		Method set = Var.class.getDeclaredMethod("setBuffer", JSONObject.class);
		set.setAccessible(true);
		set.invoke(null, tree);
	}
}
