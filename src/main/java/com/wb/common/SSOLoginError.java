/*
 * Builds and sends an HTML error page after a failed SSO login, showing the localised
 * SSOLogErrorInfo message with the HTML-escaped username. When sys.loginError.logAgain is true and
 * sys.loginError.logIp is non-empty, it first logs the session out and adds a link to that address
 * for logging in again.
 */
package com.wb.common;

import com.wb.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public class SSOLoginError {

    /**
     * sso登录失败时执行此方法，输出失败提示页面
     * @param request
     * @param response
     * @param username
     * @throws Exception
     */
    public static void getError(HttpServletRequest request, HttpServletResponse response, String username) throws Exception {
        String logAgain = "";
        String logIp = Var.getString("sys.loginError.logIp");
        // If either condition fails, logAgain stays empty and the page shows only the error
        // message.
        if (Var.getBool("sys.loginError.logAgain") && !"".equals(logIp)) {
            logAgain = getLogAgain(request, response, username, logIp);
        }
        WebUtil.send(response, getlogError(request, username, logAgain));

    }

    /**
     * 注销当前会话，并生成指向重新登录地址的链接
     */
    private static String getLogAgain(HttpServletRequest request, HttpServletResponse response, String username, String logIp) throws Exception {
        // The logout runs before the page is built, so the current session has already ended by
        // the time the link is shown.
        Session.logout(request, response);
        return new StringBuilder("<h3 align='center' style='margin-top:50px;font-family:宋体;'><a href='")
                .append(logIp).append("'>").append(Str.format(request, "logAgain", StringEscapeUtils.escapeHtml4(username)))
                .append("</a></h3>").toString();
    }

    /**
     * 显示登录失败的提示信息
     * @param request
     * @param username
     * @return
     */
    private static String getlogError(HttpServletRequest request, String username, String loginAgain) {

        // The background image path is relative, so it resolves against the request URL.
        return new StringBuilder("<html><head></head> ")
                .append("<body style='background-image:url(wb/login/background/background4.jpg)'>")
                .append("<div style='width:400px;height:400px;background-color: rgba(255, 255, 255, 0.4);position: absolute;top: 30%;left: 38%;box-shadow: 0 0 12px #fef8d7;border: 1px solid #fff;border-radius: 4px;margin:0px auto'>")
                .append("<h1 align='center' style='margin-top:150px;margin-left:30px;font-family:宋体;'>").append(Str.format(request, "SSOLogErrorInfo", StringEscapeUtils.escapeHtml4(username))).append("</h1>")
                .append(loginAgain)
                .append("</div></body></html>").toString();


    }

}
