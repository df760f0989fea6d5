/*
 * Sends three mails to a fresh address. One goes through MgMailSend with a file from Base.path,
 * one through SyncSendFlowMail with a file renamed to b.txt, and one through SyncSendFlowMail with
 * an attachment id looked up in wolfdata.T_FILES and T_FILE_CONTENT. The test then reads the inbox
 * over IMAP on the configured mail host and maps each subject to the name and text of the mail's
 * second body part. It expects MgMailSend to delete its attached file. It also expects the
 * database attachment to come from T_FILE_CONTENT even though a file of the same name lies in
 * Base.path, and that file must stay untouched.
 */
package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;
import com.wb.common.Base;
import com.wb.util.PropKit;
import com.wb.workflow.SyncSendFlowMail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sends through GreenMail, the SMTP stand-in of bin/servers.sh (ck-config mail.*), and reads the
 * mails back over its IMAP port.
 */
public class MailSendTest {
	@Test
	void mailsArriveWithTheirAttachments() throws Exception {
		// A new address each run means the inbox holds only this run's three mails.
		String to = "u" + System.nanoTime() + "@localhost";
		Base.path.mkdirs();
		File a = new File(Base.path, "mail-a-" + System.nanoTime() + ".txt");
		File b = new File(Base.path, "mail-b-" + System.nanoTime() + ".txt");
		Files.write(a.toPath(), "report A".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "report B".getBytes(StandardCharsets.UTF_8));
		// a flow mail's attachment (wolfdata.T_FILES) named as a file another send has at Base.path
		TestEnv.init();
		// The same value serves as the file id, its name and the third column of the T_FILES row,
		// and as the base name of the look-alike file.
		String c = "mail-c-" + System.nanoTime();
		File other = new File(Base.path, c + ".txt");
		Files.write(other.toPath(), "report C".getBytes(StandardCharsets.UTF_8));
		FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext(
				"src/main/webapp/WEB-INF/applicationContext.xml");
		JdbcTemplate db = spring.getBean(JdbcTemplate.class);
		try {
			db.update("insert into wolfdata.T_FILES values (?, ?, ?, 'txt', sysdate)", c, c, c);
			// The stored content "report D" differs from the file's "report C", so the received
			// text shows which source the send read.
			db.update("insert into wolfdata.T_FILE_CONTENT values (?, ?)", c, "report D".getBytes(StandardCharsets.UTF_8));
			// The attachment is passed by bare file name.
			MgMailSend.mgMailSend(a.getName(), to, "first", "<b>one</b>", null);
			new SyncSendFlowMail(PropKit.getProperty("mail.smtp.host"), "", "", false)
					.syncSendEmail("flow@localhost", to, "", "", "second", "two", "", null, b.getName(), "b.txt");
			new SyncSendFlowMail(PropKit.getProperty("mail.smtp.host"), "", "", false)
					.syncSendEmail("flow@localhost", to, "", "", "third", "three", c, null, null, null);
			TreeMap<String, String> got = new TreeMap<>();
			Store store = Session.getInstance(new Properties()).getStore("imap");
			// The IMAP port 3143 is fixed here rather than read from the config.
			store.connect(PropKit.getProperty("mail.smtp.host"), 3143, to, "x");
			// At most 50 rounds with a 200 ms pause each, about ten seconds. The TreeMap is keyed
			// by subject, so rereading a mail overwrites its entry and toString lists first,
			// second, third in order.
			for (int i = 0; i < 50 && got.size() < 3; i++, Thread.sleep(200)) {
				// The folder is opened afresh each round so mails delivered since the last round
				// are seen.
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				for (Message m : inbox.getMessages()) {
					// The second part of each multipart body is read as the attachment.
					Part part = ((Multipart) m.getContent()).getBodyPart(1);
					got.put(m.getSubject(), part.getFileName() + ":" + IOUtils.toString(part.getInputStream(), "UTF-8"));
				}
				inbox.close(false);
			}
			store.close();
			assertEquals("{first=" + a.getName() + ":report A, second=b.txt:report B, third=" + c + ".txt:report D}",
					got.toString());
			// The file MgMailSend attached no longer exists after the send.
			assertEquals(false, a.exists());
			assertEquals("report C", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
		} finally {
			a.delete();
			b.delete();
			other.delete();
			// The database rows are removed by the same id they were inserted with.
			db.update("delete from wolfdata.T_FILES where ID=?", c);
			db.update("delete from wolfdata.T_FILE_CONTENT where ID=?", c);
			// Spring is closed before the holder is cleared, and the files go first, so cleanup
			// runs even if an assertion failed.
			spring.close();
			new SpringContextUtil().setApplicationContext(null);
		}
	}
}
