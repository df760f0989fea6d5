package com.wb.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;
import com.wb.common.Base;
import com.wb.util.FileUtil;
import com.wb.util.JsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** WB_MODULES_PERM follows the module designer's file operations (on pool threads). */
public class IDEModulesPermTest {
	JdbcTemplate db = new JdbcTemplate(TestEnv.dataSource("wolf"));
	String t = "p" + System.nanoTime();

	/** The rows under t (and moved to the root) as "path roles default", once they read as expected. */
	void expect(String expected) throws Exception {
		String rows = null;
		for (int i = 0; i < 50 && !expected.equals(rows); i++, Thread.sleep(100)) {
			rows = db.queryForList("select PATH, ROLES, IS_DEFAULT from WB_MODULES_PERM where PATH like ? or PATH like ?"
					+ " order by PATH", t + "/%", "c" + t + "/%").toString();
		}
		assertEquals(expected, rows);
	}

	@Test
	void rowsFollowTheFiles() throws Exception {
		TestEnv.init();
		File modules = Base.modulePath, tmp = Files.createTempDirectory("modules").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/wb/modules"), tmp);
		Base.modulePath = tmp;
		try {
			Thread own = Thread.currentThread();
			MockHttpServletRequest request = new MockHttpServletRequest() {
				@Override
				public HttpSession getSession(boolean create) {
					if (Thread.currentThread() != own) { // the pool thread runs after the request has ended
						throw new IllegalStateException("request recycled");
					}
					return super.getSession(create);
				}
			};
			request.getSession().setAttribute("sys.username", "dev");
			IDEModulesPerm.addModule(request, t, t + "/a/x.xwl", true);
			expect("[{PATH=" + t + "/a/x.xwl, ROLES=null, IS_DEFAULT=1}]"); // each call runs on its own thread
			Map<String, Object> perm = new HashMap<>();
			perm.put("PATH", t + "/a/x.xwl");
			perm.put("ROLES", "admin,user");
			IDEModulesPerm.setModulesPerm(request, "EDIT", Collections.singletonList(perm));
			expect("[{PATH=" + t + "/a/x.xwl, ROLES=admin,user, IS_DEFAULT=1}]");
			IDEModulesPerm.setProperty(request, t + "/a/y.xwl", t + "/a/x.xwl", false, t, false);
			expect("[{PATH=" + t + "/a/y.xwl, ROLES=admin,user, IS_DEFAULT=0}]");
			IDEModulesPerm.setProperty(request, t + "/b", t + "/a", true, null, false);
			expect("[{PATH=" + t + "/b/y.xwl, ROLES=admin,user, IS_DEFAULT=0}]");
			File folder = new File(tmp, "c" + t);
			IDEModulesPerm.moveFiles(request, new JSONArray().put(new File(tmp, t + "/b/y.xwl").getPath()), folder);
			expect("[{PATH=c" + t + "/y.xwl, ROLES=admin,user, IS_DEFAULT=0}]");

			File copy = new File(tmp, t + "/d/m.xwl"), upload = new File(tmp, t + "/u.xwl");
			String module = "{\"pkId\":\"old\",\"isDefaultRole\":true,\"roles\":{\"dev\":1},\"children\":[]}";
			FileUtil.syncSave(copy, module);
			FileUtil.syncSave(upload, module);
			IDEModulesPerm.copyFiles(request, new JSONArray().put(new Object[] { copy.getParent() }));
			IDEModulesPerm.uploadFiles(request, upload);
			expect("[{PATH=c" + t + "/y.xwl, ROLES=admin,user, IS_DEFAULT=0}, {PATH=" + t + "/d/m.xwl, ROLES=dev, IS_DEFAULT=1},"
					+ " {PATH=" + t + "/u.xwl, ROLES=null, IS_DEFAULT=null}]");
			assertEquals("{}", JsonUtil.readObject(upload).get("roles").toString());
			assertEquals(db.queryForObject("select PK_ID from WB_MODULES_PERM where PATH=?", String.class, t + "/d/m.xwl"),
					JsonUtil.readObject(copy).get("pkId"));
			IDEModulesPerm.deleteFiles(request, Arrays.asList(copy, upload));
			expect("[{PATH=c" + t + "/y.xwl, ROLES=admin,user, IS_DEFAULT=0}]");
			assertEquals(2, db.queryForObject("select count(*) from WB_MODULES_PERM_HIS where OPERATION_TYPE='DEL' and OLD_PATH like ?",
					Integer.class, t + "/%"));
		} finally {
			Base.modulePath = modules;
			FileUtils.deleteQuietly(tmp);
		}
	}
}
