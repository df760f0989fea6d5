package com.wb.tool;

import com.wb.common.Base;
import com.wb.util.PropKit;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Sends HTML mail with attachments over one SMTP connection, opened by the constructor and
 * closed by close().
 */
public class MailSender {
	private Session session;
	private Transport transport;
	private String username;

	/**
	 * Connects to the SMTP server.
	 * @param smtpHost host; the port is ck-config "mail.smtp.port", else 25
	 * @param needAuth whether to log in with username and password
	 */
	public MailSender(String smtpHost, String username, String password, boolean needAuth) throws Exception {
		String portText = PropKit.getProperty("mail.smtp.port");
		int port = StringUtils.isBlank(portText) ? 25 : Integer.parseInt(portText.trim());
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(needAuth));
		this.username = username;
		session = Session.getInstance(props);
		transport = session.getTransport("smtp");
		if (needAuth) {
			transport.connect(smtpHost, port, username, password);
		} else {
			transport.connect(smtpHost, port, null, null);
		}
	}

	/**
	 * Sends one mail. Addresses are separated by "," or ";"; blank cc/bcc are left out.
	 * Attachments are files under Base.path, named by comma-separated paths: attachFileNames
	 * (each sent under its own file name), and attachObjects with their display names at the
	 * same positions in attachObjectNames (the file name where none is given).
	 * @param from sender address; when blank, the user name
	 * @param request not used (the files are found under Base.path)
	 */
	public void send(String from, String to, String cc, String bcc, String subject, String content,
			String attachFileNames, HttpServletRequest request, String attachObjects, String attachObjectNames)
			throws Exception {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(StringUtils.isBlank(from) ? username : from));
		setRecipients(msg, Message.RecipientType.TO, to);
		setRecipients(msg, Message.RecipientType.CC, cc);
		setRecipients(msg, Message.RecipientType.BCC, bcc);
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(content == null ? "" : content, "text/html;charset=UTF-8");
		multipart.addBodyPart(body);
		String[] files = split(attachFileNames);
		for (String file : files) {
			addAttachment(multipart, file, null);
		}
		files = split(attachObjects);
		String[] names = split(attachObjectNames);
		for (int i = 0; i < files.length; i++) {
			addAttachment(multipart, files[i], i < names.length ? names[i] : null);
		}
		msg.setContent(multipart);
		msg.saveChanges();
		if (msg.getAllRecipients() == null) {
			throw new MessagingException("No recipient");
		}
		transport.sendMessage(msg, msg.getAllRecipients());
	}

	/**
	 * Closes the SMTP connection.
	 */
	public void close() throws MessagingException {
		if (transport != null) {
			transport.close();
		}
	}

	private static void setRecipients(MimeMessage msg, Message.RecipientType type, String addresses)
			throws MessagingException {
		if (StringUtils.isNotBlank(addresses)) {
			msg.setRecipients(type, InternetAddress.parse(addresses.replace(';', ',')));
		}
	}

	private static void addAttachment(MimeMultipart multipart, String path, String name) throws Exception {
		File file = new File(Base.path, path.trim());
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		MimeBodyPart part = new MimeBodyPart();
		part.attachFile(file);
		part.setFileName(MimeUtility.encodeText(StringUtils.isBlank(name) ? file.getName() : name.trim(), "UTF-8", null));
		multipart.addBodyPart(part);
	}

	private static String[] split(String list) {
		return list == null ? new String[0] : StringUtils.split(list.trim(), ',');
	}
}
