/*
 * Sends one email through the SMTP server named in the properties, using the account and sender
 * address stored there. Errors are logged, not passed to the caller. Afterwards the attachment
 * files are deleted and the sender is closed.
 */
package com.wb.tool;

import com.wb.common.Base;
import com.wb.util.LogUtil;
import com.wb.util.PropKit;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MgMailSend {
	private static Log log = LogFactory.getLog(MgMailSend.class);
	
	public static void mgMailSend(String attachementFileList,String to,String subject,String content,HttpServletRequest request) throws Exception {
		MailSender mailSender = null;
		try {
			String stmp_host = PropKit.getProperty("mail.smtp.host");
			// Boolean.parseBoolean gives true only for "true" in any case, so a missing or
			// misspelled setting turns authentication off.
			boolean stmp_auth = Boolean.parseBoolean(PropKit.getProperty("mail.smtp.auth"));
			String username = PropKit.getProperty("mail.username");
			String password = PropKit.getProperty("mail.password");
			String fromUser = PropKit.getProperty("mail.fromUser");
			mailSender = new MailSender(stmp_host, username, password, stmp_auth);
			try {
				//自己调用发邮件方法
				mailSender.send(
						fromUser,
						to, //接收邮箱
						"",
						"",
						subject, //subject 主题
						content,
						null,
						request, //request 
						attachementFileList,
						attachementFileList);
			} catch (Exception e) {
				// A failed send is logged and not rethrown, so the outer catches see only failures
				// from reading settings or building the sender.
				log.error("send mail error:", e);
				LogUtil.error("send mail error for (subject='" + subject + "', to='" + to + "')  is "+ e.getMessage());
			}
		} catch (IOException e) {
			log.error("", e);			
		} catch (Exception e) {
			log.error("", e);			
		}finally{
			// 删除附件文件
			String[] fileNames = attachementFileList.split(",");
			for (String fileName : fileNames) {
				File xlsFile= new File(Base.path,fileName);
				if(xlsFile.exists()){
					xlsFile.delete();
				}
			}
			try {
				mailSender.close();
			} catch (Exception e) {
				log.error("发送邮件关闭失败:", e);
				LogUtil.error("发送邮件关闭失败:"+e.getMessage());
			}		
		}
	}
	
}
