/*
 * Verifies a login password that arrives AES-encrypted. It decrypts the password, then either
 * compares MD5 hashes with the stored password (for admin, or when LDAP login is off) or checks it
 * against an LDAP server, and finally rejects locked accounts. A failed check is reported only by
 * throwing a KException with an error code; normal return means success.
 */
package com.wb.common;

import cn.hutool.core.util.StrUtil;

import com.wb.ldap.LDAP;
import com.wb.tool.AES256;
import com.wb.tool.Encrypter;

import java.io.UnsupportedEncodingException;

import ks.fintech.framework.core.exception.KException;
import ks.fintech.user.eobj.UserEObj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 说明 舟正相关的连接以及校验等操作 */
public class JZBLoginUtils {

	protected static Log log = LogFactory.getLog(JZBLoginUtils.class);

	/**
	 * 舟正登录密码解密并校验（LDAP或本地密码）
	 * @param oldPws 加密后的密码
	 * @param user 登录用户
	 * @throws KException 
	 */
	public static void jzbDeal(String oldPws, UserEObj user)  throws KException {
		String userName = user.getUserName();
		String psw = "";
		try {
			psw = AES256.decrypt(oldPws.getBytes("utf-8"), AES256.password);
		} catch (UnsupportedEncodingException e1) {
			log.error("error:oldPws decrypt failed", e1);
			throw new KException("userLoginError");
		}
		boolean ldapFlag = false;
		// The "admin" account always uses the local password check, even when LDAP login is
		// enabled.
		if ("admin".equals(userName) || !Var.ldapLogin) {

			boolean pwdError = false;
			try {
				// The stored password is compared against two MD5 forms, one from the string and
				// one from its default-charset bytes; a match on either passes, and any exception
				// thrown while hashing counts as a wrong password.
				String inputMd5Psw = Encrypter.getMD5(psw);
				pwdError = !user.getPassword().equals(inputMd5Psw);
				
				if (pwdError) {
					String encrypt = Encrypter.getMD5(psw.getBytes());
					pwdError = !user.getPassword().equals(encrypt);
				}
			} catch (Exception e) {
				log.error("error ", e);
				pwdError = true;
			}
			if (pwdError) {
				log.error("用户密码错误: " + userName);
				throw new KException("userLoginError");

			}
		} else {
			LDAP ldap = new LDAP(Var.ldapServerPath);
			String result;
			try {
				result = ldap.doLdapLogin(Var.ldapHost, userName, psw);
			} catch (Exception e) {
				throw new KException("undefineError");
			}
			// A non-blank LDAP result is passed to LDAPConfigure.ldapOnlyLogin for the decision; a
			// blank result counts as success.
			if (StrUtil.isNotBlank(result)) {
				ldapFlag = LDAPConfigure.ldapOnlyLogin(result);
			} else {
				ldapFlag = true;
			}
			if (!ldapFlag) {
				throw new KException("userLoginError");
			}

		}
		// The lock status (3) is checked only after the password has passed, so a locked user who
		// enters a wrong password gets userLoginError rather than userLocked.
		if(user.getStatus()==3)
		{
			log.error("用户账号被锁定："+userName);
			throw new KException("userLocked");
		}
	}

	
}
