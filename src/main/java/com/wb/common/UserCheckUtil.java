/*
 * Checks a password against a regular expression configured in Var and returns the configured
 * error text when it fails, or null when it passes or no rule is set. An instance method looks up
 * the user's rows in WB_PASSWORD_HISTORY from a configured cutoff date and reports an error when
 * none exist. Date text is parsed with a pattern and can be turned into a Date subclass through
 * that class's long-millisecond constructor.
 */
package com.wb.common;

import java.lang.reflect.Constructor;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import ks.fintech.framework.core.exception.KRuntimeException;
import ks.fintech.framework.utils.SpringContextUtil;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * @Title:UserCheckUtil.java
 * @Description:用户密码规则检查类
 */
public class UserCheckUtil {
	/**查看密码历史SQL*/
	public static final String sql = "SELECT * FROM WB_PASSWORD_HISTORY where CREATE_DATE>=? and USER_ID=?";
	/**
	 * 按配置的正则规则检查密码，不符合时返回配置的错误信息
	 * @param psw
	 * @return
	 */
	public static String checkPswRule(String psw) {
		//密码规则
		String expressionRule=Var.getString("sys.session.pswRule");
		//错误信息
		String expressionRuleError=Var.getString("sys.session.pswRuleMsg");
		// With no rule configured every password passes; when a rule exists psw must be non-null,
		// since matches is called on it.
		if(expressionRule!=null) {
			// String.matches needs the whole password to fit the expression, not just a substring.
			boolean isOk=psw.matches(expressionRule);
			if(!isOk) {
				return expressionRuleError;
			}
		}
		return null;
	}
	
	static void main(String[] args) {
		String psw="asDddf1sd";
		String regex="^(?![A-Za-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{8,16}$";
		String errMsg="密码至少要由包括大小写字母、数字、标点符号的其中两项,共计8-16位编码组成！";
		boolean isOk=psw.matches(regex);
		if(!isOk) {
			System.out.println(errMsg);
		}
		
	}
	
	/**
	 * 检查修改密码时间限定
	 * @param psw
	 * @return
	 */
	public String checkPswDateBefore(String psw,String userId) {
		//时间
		String changePwdBerfore=Var.getString("sys.session.changePwdBerfore");
		//错误信息
		String changePwdBerforeError=Var.getString("sys.session.changePwdBerforeMsg");
		//yyyy-MM-dd
		if(changePwdBerfore!=null) {
			// The configured cutoff must follow the yyyy-MM-dd pattern, otherwise parse throws
			// KRuntimeException.
			java.sql.Date date=(java.sql.Date)parse(changePwdBerfore, "yyyy-MM-dd", java.sql.Date.class);
			JdbcTemplate jc=(JdbcTemplate)SpringContextUtil.getBean("jdbcTemplate");
			// Counts history rows created on or after the cutoff for this user, that is, password
			// changes since then.
			List updated=jc.queryForList(sql, date, userId);
			// No change recorded since the cutoff means the user has not changed the password in
			// time, so the configured message is returned.
			if(updated.size()<1) {
				return changePwdBerforeError;
			}
		}
		
		return null;
	}
	/**
	 * 字符串转换成日期
	 * @param dateStr
	 * @param pattern
	 * @return
	 */
	public static java.util.Date parse(String dateStr,String pattern,Class clazz){
		java.util.Date ret = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			ret = format.parse(dateStr);
		}catch(Exception e) {
			// Any parse failure, including null input, surfaces as an unchecked exception carrying
			// the pattern and input.
			throw new KRuntimeException("date format error! format:"+pattern+",input:"+dateStr,e);
		}
		if(clazz == null || clazz == java.util.Date.class) {
			return ret;
		}
		// For java.sql.Date this calls its long constructor, so the parsed milliseconds carry over
		// unchanged.
		return newInstance(clazz,ret.getTime());
	}
	
	private static java.util.Date newInstance(Class clazz,long newMillis) {
		try {
			Constructor c = clazz.getConstructor(long.class);
			return (java.util.Date) c.newInstance(new Long(newMillis));
		}catch(Exception e) {
			// A class without a public long constructor, or one whose construction fails, yields
			// null rather than an exception.
			return null;
		}
	}
	
}
