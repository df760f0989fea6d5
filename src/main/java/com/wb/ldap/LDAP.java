/*
 * Checks a user name and password against an LDAP server by attempting a simple bind through JNDI.
 * The constructor fixes the server URL. doLdapLogin builds the JNDI environment with makeRequest,
 * tries to open a directory context and turns the outcome into a message. An empty string means
 * success; on an authentication failure getResult picks a Chinese message from the error's data
 * code. For SSL URLs, makeRequest also sets JVM-wide SSL system properties from configured
 * variables.
 */
package com.wb.ldap;

import com.wb.common.Var;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAP {
	private static Logger log = LoggerFactory.getLogger(LDAP.class);
	/**
	 * This is the JDK's LDAP context factory for JNDI.
	 */
	private static final String STRING_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";// 固定信息
	private static final String STRING_SECURITY_AUTHENTICATION = "simple";// 固定信息
	private String ldapServerPath = "";
	public LDAP(String ldapServerPath) {
		this.ldapServerPath = ldapServerPath;
	}
	private String makeSecurityPrincipal(String host, String employeeCode) {
		return employeeCode + "@"  + host;
	}

	private Hashtable<String, String> makeRequest(String host, String employeeCode, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The check is a substring test, so ldaps URLs and any URL text containing 636 both take
		// the SSL branch.
		if (ldapServerPath.contains("ldaps") || ldapServerPath.contains("636")) {
			String sslPath = null;
			String sslPass = null;
			try {
				sslPath = (String) Var.get("sys.ldap.sslPath");
				sslPass = (String) Var.get("sys.ldap.sslPassword");
				// These are System properties, so they apply to every SSL connection in the JVM,
				// not only this bind.
				System.setProperty("javax.net.ssl.trustStore", sslPath);
				System.setProperty("javax.net.ssl.keyStorePassword", sslPass);
				env.put("java.naming.security.protocol", "ssl");
			} catch (Exception e) {
				log.error("设置ldaps ssl证书出错",e);
			}
		}
		env.put("java.naming.factory.initial", STRING_INITIAL_CONTEXT_FACTORY);
		env.put("java.naming.security.authentication", STRING_SECURITY_AUTHENTICATION);
		env.put("java.naming.security.principal", makeSecurityPrincipal(host, employeeCode));
		env.put("java.naming.security.credentials", password);
		env.put("java.naming.provider.url", ldapServerPath);

		return env;
	}

	public String doLdapLogin(String host, String userName, String password) throws Exception {
		System.out.println("============LDAP认证开始=============");
		// The result stays empty only when the bind succeeds; every failure path assigns a
		// message.
		String result = "";
		// An empty password makes the simple bind unauthenticated, which the server accepts.
		if (password.isEmpty()) {
			return "用户名或密码无效";
		}
		Hashtable<String, String> env = makeRequest(host, userName, password);
		DirContext dirContext = null;

		try {
			// Creating the context performs the bind, and success means the credentials were
			// accepted. The context is not used further and is closed in finally.
			dirContext = new InitialDirContext(env);
			System.out.println("===========LDAP认证成功============");
		} catch (AuthenticationException e) {
			String authErrStr = e.toString();
			System.out.println("LDAP认证失败：" + authErrStr);
			// The exception text carries the server's data code, which getResult matches.
			result = this.getResult(authErrStr);
		} catch (Exception ex) {
			System.out.println("LDAP认证错误:{}" + ex);
			result = "其他错误";
		} finally {
			if (dirContext != null) {
				dirContext.close();
			}
		}
		return result;
	}

	/**
	 * Maps the "data xxx" code of an LDAP bind error to a message:
	 * 525 user not found, 52e invalid credentials, 530 logon outside allowed
	 * hours, 531 logon from unauthorized workstation, 532 password expired,
	 * 533 account disabled, 701 account expired, 773 password must be reset,
	 * 775 account locked out.
	 *
	 * @param authErrStr
	 * @return the message, or 其他错误 for an unknown code
	 */
	public String getResult(String authErrStr) {
		String result = "";
		// Codes are matched as substrings of the whole error text, and the first match in this
		// order wins.
		if (authErrStr.contains("data 525")) {
			result = "用户名不存在";
		} else if (authErrStr.contains("data 52e")) {
			result = "用户名或密码无效";
		} else if (authErrStr.contains("data 530")) {
			result = "此时不允许登录";
		} else if (authErrStr.contains("data 531")) {
			result = "在此工作站上不允许登录";
		} else if (authErrStr.contains("data 532")) {
			result = "密码过期";
		} else if (authErrStr.contains("data 533")) {
			result = "账户禁用";
		} else if (authErrStr.contains("data 701")) {
			result = "账户过期";
		} else if (authErrStr.contains("data 773")) {
			result = "用户必须重置密码";
		} else if (authErrStr.contains("data 775")) {
			result = "用户账户锁定";
		} else {
			result = "其他错误";
		}

		return result;
	}

}
