/*
 * Inserts into BW_MENU a top menu and a child menu, with one BW_FUNCTION row under each, and
 * exports them as module folders. downloadModules writes each menu as a folder with a folder.json
 * listing its children and functions, and each function as its own .xwl file. zipModules with a
 * date exports only what changed after it. With a single function path, it places that file in its
 * menu's folder without a modules folder above.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Date;

import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** Menus and functions of the module store written out as module folders. */
public class ExportUtilTest {
	/**
	 * Reads an exported file as UTF-8 text for comparison with the expected JSON.
	 */
	static String read(File folder, String name) throws Exception {
		return FileUtils.readFileToString(new File(folder, name), "UTF-8");
	}

	@Test
	void menusBecomeFoldersAndFunctionsFiles() throws Exception {
		TestEnv.init();
		File out = Files.createTempDirectory("export").toFile();
		try (FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml")) {
			JdbcTemplate db = spring.getBean(JdbcTemplate.class);
			// Keeps ids between 600000000 and 699999999. For example, nanoTime 123456789012 modulo
			// 100000000 is 56789012, giving id 656789012, menu e656789012, and 656789013 for the
			// child.
			long id = 600000000L + System.nanoTime() % 100000000L;
			String menu = "e" + id, func = "insert into BW_FUNCTION (FUNC_ID, MENU_ID, FUNC_PATH, SHORT_PATH, FUNC_NAME, FUNC_STATUS, "
					+ "FUNC_SEQ, INFRAME, PK_ID, FUNC_CONTENT, LAST_UPDATE_TMS) values (?, ?, ?, ?, 'F', '1', ?, '0', 'pk', '{}', ?)";
			db.update("insert into BW_MENU (MENU_ID, PARENT_ID, MENU_NAME, MENU_TITLE, MENU_STATUS, MENU_SEQ) values (?, 0, ?, 'Top', '1', 1)", id, menu);
			// The child has status '0', which comes out as hidden true, while the top menu's '1'
			// comes out as hidden false.
			db.update("insert into BW_MENU (MENU_ID, PARENT_ID, MENU_NAME, MENU_TITLE, MENU_STATUS, MENU_SEQ) values (?, ?, 'sub', 'Sub', '0', 2)", id + 1, id);
			// The old function is dated 2020 and the new one now, which is what the date filter
			// below separates.
			db.update(func, id, id, "modules/" + menu + "/old.xwl", "old.xwl", 3, Timestamp.valueOf("2020-01-01 00:00:00"));
			db.update(func, id + 1, id + 1, "modules/" + menu + "/sub/new.xwl", "new.xwl", 1, new Timestamp(System.currentTimeMillis()));

			ExportUtil.downloadModules(out.getPath(), "modules/" + menu);
			// The index lists sub (menu sequence 2) before old.xwl (function sequence 3).
			assertEquals("{\"hidden\":false,\"index\":[\"sub\",\"old.xwl\"],\"title\":\"Top\"}", read(out, menu + "/folder.json"));
			assertEquals("{\"hidden\":true,\"index\":[\"new.xwl\"],\"title\":\"Sub\"}", read(out, menu + "/sub/folder.json"));
			assertEquals("{\"pkId\":\"pk\",\"hidden\":false,\"children\":[{}],\"roles\":{},\"title\":\"F\",\"inframe\":false}",
					read(out, menu + "/old.xwl"));

			FileUtils.cleanDirectory(out); // only what changed since the date
			// The cutoff is one minute ago, so the function inserted just now is newer and the
			// 2020 one is older.
			ExportUtil.zipModules(out.getPath(), "modules/" + menu, new Date(System.currentTimeMillis() - 60000));
			assertEquals(3, FileUtils.listFiles(out, null, true).size());
			assertEquals(false, new File(out, menu + "/old.xwl").exists());
			assertEquals(true, new File(out, menu + "/sub/new.xwl").exists());

			FileUtils.cleanDirectory(out); // one function: into the folder of its menu
			// A null date, with a path naming one function file.
			ExportUtil.zipModules(out.getPath(), "modules/" + menu + "/sub/new.xwl", null);
			assertEquals(true, new File(out, menu + "/sub/new.xwl").exists());
			assertEquals(false, new File(out, "modules").exists());
		} finally {
			// The context itself is closed by try-with-resources; the holder is cleared here and
			// the temp folder deleted.
			new SpringContextUtil().setApplicationContext(null);
			FileUtils.deleteQuietly(out);
		}
	}
}
