/*
 * Builds and sends an HTML page stating that the named browser is not supported for login, with a
 * button that opens a download address after a confirmation dialog. getError picks the download
 * address from configuration, HTML-escapes the browser text and sends the page; getBrowser only
 * concatenates the page markup.
 */
package com.wb.common;

import com.wb.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 检测浏览器类
 *
 */
public class DetectionBrowser {

	/**
	 * The log argument is the browser description shown in the page heading; it is escaped with
	 * escapeHtml4 before being placed into the markup.
	 */
	public static void getError(HttpServletRequest request, HttpServletResponse response, String log) throws Exception {
		String browser = Var.getString("sys.DetectionBrowser.browseraddress");
		// When the configured address is an empty string, a built-in download address is used
		// instead.
		if ("".equals(browser)) {
			browser = "http://browser.cqttech.com/file/ChromeCore_1215_1.0.2.16.exe";// 默认路径地址
		}
		String opt = getBrowser(request, StringEscapeUtils.escapeHtml4(log), browser);
		// 输出拼接结果
		WebUtil.send(response, opt);
	}

	private static String getBrowser(HttpServletRequest request, String log, String browser) {
		StringBuilder buf = new StringBuilder();
		// The page consists of CSS for the #test button, a centred translucent panel whose heading
		// puts the escaped text between the "not supported" and "please log in with another
		// browser or download" phrases, and a script whose test() asks for confirmation and then
		// calls window.open with the download address and the window name 'top'.
		return buf
				.append("<!DOCTYPE html>\r\n")
				.append("<html lang=\"zh-CN\">\r\n")
				.append("<head>\r\n")
				.append("<meta charset=\"utf-8\">\r\n")
				.append("<title>检测浏览器版本界面</title>\r\n")
				.append("<style type=\"text/css\">\r\n")
				.append("#test{ \r\n")
				.append("        width: 200px;  \r\n")
				.append("        padding:8px;\r\n")
				.append("        margin-left:80px; \r\n")
				.append("        background-color: #428bca;  \r\n")
				.append("        border-color: #357ebd;  \r\n")
				.append("        color: #fff;  \r\n")
				.append("        -moz-border-radius: 10px;  \r\n")
				.append("        -webkit-border-radius: 10px;  \r\n")
				.append("        border-radius: 10px; /* future proofing */  \r\n")
				.append("        -khtml-border-radius: 10px; /* for old Konqueror browsers */  \r\n")
				.append("        text-align: center;  \r\n")
				.append("        vertical-align: middle;  \r\n")
				.append("        border: 1px solid transparent;  \r\n")
				.append("        font-weight: 900;  \r\n")
				.append("        font-size:125%  \r\n")
				.append("      } \r\n")
				.append("</style>\r\n")
				.append("</head>\r\n")
				.append("<body style=\"background-color: lightskyblue;\">\r\n")
				.append("\t<div style=\"width:400px;height:400px;background-color: rgba(255, 255, 255, 0.4);position: absolute;top: 10%;left: 38%;box-shadow: 0 0 12px #fef8d7;\r\n")
				.append("border: 1px solid #fff;border-radius: 4px;margin:0px auto\">"
						+ "<h1 align=\"center\" style=\"margin-top:80px;margin-left:30px;font-family:宋体;\">不支持")
				.append(log)
				.append("登录<br/> 请使用其他浏览器登录 <br/>或根据连接下载Chrome</h1>\r\n")
				.append("    <button onclick=\"test()\" id=\"test\">点击下载链接</button></div>\r\n")
				.append("\r\n")
				.append("\r\n")
				.append("\t<script type=\"text/javascript\">\r\n")
				.append("           function test(){\r\n")
				.append("                 var res = confirm(\"是否确定下载\");\r\n")
				.append("                  if(res == true){\r\n")
				.append("                \t  window.open('"+browser+"','top');\r\n")
				.append("                   }else{\r\n")
				.append("                   }\r\n").append("\r\n").append("            }\r\n")
				.append("\t</script>\r\n").append("\r\n").append("</body>\r\n").append("</html>")
				.toString();
	}
}
