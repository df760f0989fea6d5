/*
 * Records in the session, under loginMode, how the user signed in, and returns that same mode
 * string.
 */
package com.wb.common;

import javax.servlet.http.HttpSession;

public class LoginMode {

    public static final String LOGIN_MODE_LOGIN = "login";
    public static final String LOGIN_MODE_SSO = "sso";
    public static final String LOGIN_MODE_LDAP = "ldap";

    public static final String LOGIN_MODE_KEY = "loginMode";

    public static String setLoginMode(HttpSession session, boolean sso, boolean ldapFlag) {
        // SSO wins over LDAP when both flags are true; with neither set, the mode stays login.
        String mode = LOGIN_MODE_LOGIN;
        if (sso) {
            mode = LOGIN_MODE_SSO;
        } else if (ldapFlag) {
            mode = LOGIN_MODE_LDAP;
        }
        session.setAttribute(LOGIN_MODE_KEY, mode);
        return mode;
    }
}
