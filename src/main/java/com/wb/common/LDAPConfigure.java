/*
 * Runs an LDAP login check and turns its failure message into either a false result or an
 * exception, depending on the sys.ldap.ldapOnlyLogin setting.
 */
package com.wb.common;

import cn.hutool.core.util.StrUtil;

import com.wb.ldap.LDAP;

/**
 * LDAP 认证
 */
public class LDAPConfigure {

    private LDAPConfigure() {
    }

    /**
     * 处理LDAP认证失败的结果：仅LDAP登录时直接抛出，用户名不存在或密码无效时返回false，其他情况抛出
     * @param result
     * @return
     */
    public static boolean ldapOnlyLogin(String result) {
        // Never returns true: it is reached only after a failure, and it returns false only for
        // the two listed messages outside LDAP-only mode.
        boolean ldapFlag = false;   //ldap认证是否通过标志
        if(Var.getBool("sys.ldap.ldapOnlyLogin")){
            throw new IllegalArgumentException(result);
        }else{
            if("用户名不存在".equals(result) ||"用户名或密码无效".equals(result)){
                ldapFlag = false;
            }else{
                throw new IllegalArgumentException(result);
            }
        }
        return ldapFlag;
    }

    /**
     * ldap登录验证
     * @param username 用户名
     * @param password 密码
     * @return
     * @throws Exception
     */
    public static boolean doLdapLogin(String username, String password) throws Exception{
        LDAP ldap = new LDAP(Var.ldapServerPath);
        String result = ldap.doLdapLogin(Var.ldapHost, username,password);
        // A blank result means the LDAP check passed.
        if(StrUtil.isNotBlank(result)){
            return ldapOnlyLogin(result);
        }
        return true;
    }

}
