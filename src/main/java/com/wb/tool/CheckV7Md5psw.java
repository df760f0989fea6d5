/*
 * Fallback login check: when the normal check failed and sys.session.checkV7pwd is on, the input
 * is compared against a stored hash in an older format, and on a match the stored password is
 * rewritten with Encrypter.getMD5.
 */
package com.wb.tool;

import com.wb.common.Var;
import com.wb.splogic.util.RunSqlLogic;
import com.wb.util.LogUtil;

import javax.servlet.http.HttpServletRequest;

import ks.fintech.user.eobj.UserEObj;

import org.apache.commons.codec.digest.DigestUtils;

public class CheckV7Md5psw {
	public static boolean convertMd5(boolean pwdError, HttpServletRequest request, String userIP, UserEObj user,
			String password) throws Exception {
		if (pwdError && Var.getBool("sys.session.checkV7pwd", false)) {
			boolean v7Check = v7Check(user.getUserName(), user.getPassword(), password);
			if (v7Check) {
				String v8Md5Psw = Encrypter.getMD5(user.getUserId(), password);
				String sql = "update WB_USER set PASSWORD=? where USER_NAME=?";
				Object[] params = new Object[2];
				params[0] = v8Md5Psw;
				params[1] = user.getUserName();
				RunSqlLogic.update(sql, params);
				LogUtil.log(user.getUserName(), userIP, 1, "密码转换成功");
			}
			// Returns false, meaning no error, only when the older hash matched.
			pwdError = !v7Check;
		}
		return pwdError;
	}

	/**
	 * The older format is the MD5 hex of the input's MD5 hex followed by the user name's MD5 hex.
	 */
	private static boolean v7Check(String useName, String userPws, String inputPws) {
		String nameMd5 = DigestUtils.md5Hex(useName.getBytes());
		String inputMd5 = DigestUtils.md5Hex(inputPws.getBytes());
		String inputMd5Psw = DigestUtils.md5Hex(inputMd5 + nameMd5);
		return userPws.equals(inputMd5Psw);
	}
}
