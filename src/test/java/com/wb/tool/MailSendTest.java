package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Sends through GreenMail, the SMTP stand-in of bin/servers.sh (ck-config mail.*), and reads the
 * mails back over its IMAP port.
 */
public class MailSendTest {
	@Test
	void mailsArriveWithTheirAttachments() throws Exception {
		String to = "u" + System.nanoTime() + "@localhost";
		Base.path.mkdirs();
		File a = new File(Base.path, "mail-a-" + System.nanoTime() + ".txt");
		File b = new File(Base.path, "mail-b-" + System.nanoTime() + ".txt");
		Files.write(a.toPath(), "report A".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "report B".getBytes(StandardCharsets.UTF_8));
		try {
			MgMailSend.mgMailSend(a.getName(), to, "first", "<b>one</b>", null);
			new SyncSendFlowMail(PropKit.getProperty("mail.smtp.host"), "", "", false)
					.syncSendEmail("flow@localhost", to, "", "", "second", "two", "", null, b.getName(), "b.txt");
			TreeMap<String, String> got = new TreeMap<>();
			Store store = Session.getInstance(new Properties()).getStore("imap");
			store.connect(PropKit.getProperty("mail.smtp.host"), 3143, to, "x");
			for (int i = 0; i < 50 && got.size() < 2; i++, Thread.sleep(200)) {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				for (Message m : inbox.getMessages()) {
					Part part = ((Multipart) m.getContent()).getBodyPart(1);
					got.put(m.getSubject(), part.getFileName() + ":" + IOUtils.toString(part.getInputStream(), "UTF-8"));
				}
				inbox.close(false);
			}
			store.close();
			assertEquals("{first=" + a.getName() + ":report A, second=b.txt:report B}", got.toString());
			assertEquals(false, a.exists());
		} finally {
			a.delete();
			b.delete();
		}
	}
}
