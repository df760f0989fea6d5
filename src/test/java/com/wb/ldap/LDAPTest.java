package com.wb.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.common.LDAPConfigure;
import com.wb.common.Var;

import org.junit.jupiter.api.Test;

/**
 * Binds against the Active Directory stand-in of bin/servers.sh (var.json sys.ldap.serverPath,
 * users in stubs/standin/ad-users.ldif).
 */
public class LDAPTest {
	@Test
	void adAnswersMapToMessages() throws Exception {
		LDAP ldap = new LDAP(Var.ldapServerPath);
		assertEquals("", ldap.doLdapLogin(Var.ldapHost, "alice", "alice-pw"));
		assertEquals("用户名或密码无效", ldap.doLdapLogin(Var.ldapHost, "alice", "wrong"));
		assertEquals("用户名不存在", ldap.doLdapLogin(Var.ldapHost, "nobody", "x"));
		assertEquals("用户账户锁定", ldap.doLdapLogin(Var.ldapHost, "bob", "bob-pw"));
		assertEquals("其他错误", ldap.getResult("[LDAP: error code 49 - Invalid Credentials]")); // no AD data code
	}

	@Test
	void loginRefusesOrThrows() throws Exception {
		assertTrue(LDAPConfigure.doLdapLogin("alice", "alice-pw"));
		assertFalse(LDAPConfigure.doLdapLogin("alice", "wrong"));
		assertEquals("用户账户锁定", assertThrows(IllegalArgumentException.class,
				() -> LDAPConfigure.doLdapLogin("bob", "bob-pw")).getMessage());
	}
}
