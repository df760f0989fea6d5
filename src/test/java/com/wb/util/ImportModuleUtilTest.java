/*
 * Builds a .wb archive in memory with two top folders. Folder a has a folder.json whose index
 * lists x.xwl and then a's own function, and folder b has only a function. The archive is posted
 * as a multipart upload with overwritten=false under user admin and imported through importModule.
 * The test then reads FUNC_SEQ for each imported function from BW_FUNCTION: a's function must be
 * at 1, its position in a's index, and b's at 0.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;
import com.wb.common.Base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ks.fintech.framework.utils.SpringContextUtil;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/** A .wb upload into the module store, each entry placed by its own folder's folder.json. */
public class ImportModuleUtilTest {
	@Test
	void entriesTakeTheirPlaceFromTheirOwnFolder() throws Exception {
		TestEnv.init();
		// Imports are written under the webapp's module folder.
		Base.modulePath = new File("src/main/webapp/wb/modules").getAbsoluteFile();
		// nanoTime suffixes keep each run's folders and BW_FUNCTION paths apart.
		String a = "ia" + System.nanoTime(), b = "ib" + System.nanoTime();
		ByteArrayOutputStream wb = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(wb)) {
			// Entries with null content are folder entries ending in a slash and get no bytes
			// written; in a's index, the function stands at position 1 after x.xwl.
			String[][] entries = { { a + "/", null }, { a + "/folder.json", "{\"title\":\"A\",\"index\":[\"x.xwl\",\"" + a + "1.xwl\"]}" },
					{ a + "/" + a + "1.xwl", "{\"title\":\"A1\"}" }, { b + "/", null }, { b + "/" + b + "1.xwl", "{\"title\":\"B1\"}" } };
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				if (entry[1] != null) {
					zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/m");
		// The multipart content type, with the part added below, lets importModule read the
		// archive as the uploaded file.
		request.setContentType("multipart/form-data; boundary=x");
		request.addParameter("overwritten", "false");
		MockPart file = new MockPart("file", "m.wb", wb.toByteArray());
		request.addPart(file);
		request.getSession().setAttribute("sys.username", "admin");
		// The context is opened before the import so the module store is reachable through Spring
		// while importModule runs.
		try (FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml")) {
			ImportModuleUtil.importModule(request, new MockHttpServletResponse());
			JdbcTemplate db = spring.getBean(JdbcTemplate.class);
			String seq = "select FUNC_SEQ from BW_FUNCTION where FUNC_PATH=?";
			assertEquals(1, db.queryForObject(seq, Integer.class, "modules/" + a + "/" + a + "1.xwl"));
			// b has no folder.json: its module is placed as a new one of an empty index, not by a's
			assertEquals(0, db.queryForObject(seq, Integer.class, "modules/" + b + "/" + b + "1.xwl"));
		} finally {
			// Clears the holder; try-with-resources closes the context itself.
			new SpringContextUtil().setApplicationContext(null);
		}
	}
}
