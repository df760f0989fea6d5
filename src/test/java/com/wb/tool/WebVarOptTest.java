/*
 * Both tests work on a copied webapp root whose var.json lacks sys.whitesFilters and whose web.xml
 * declares an XssEscape filter with an xwlWhiteList of a.xwl. The first checks three things:
 * webInfo2VarConfig writes the web.xml list into var.json when the var is missing, it keeps a var
 * that already exists, and it calls attached observers on each run. The second starts Base in
 * database config mode against the wolf data source with a fresh PRODUCT_TAG, and checks that the
 * seeded list is stored in ks_sys_config. The static fields it changes for that start are saved
 * first and put back in finally.
 */
package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;
import com.wb.WebRootCopy;
import com.wb.common.Base;
import com.wb.common.SysConfigDbOperator;
import com.wb.common.SysConfigOperator;
import com.wb.common.Var;
import com.wb.interact.ResourceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;

public class WebVarOptTest {
	/** A webapp root whose var.json lacks sys.whitesFilters and whose web.xml has a white list. */
	private static File root() throws Exception {
		File root = WebRootCopy.make();
		File varFile = new File(root, "wb/system/var.json");
		JSONObject var = new JSONObject(FileUtils.readFileToString(varFile, StandardCharsets.UTF_8));
		// Removing this key is what leaves the white-list var missing, so webInfo2VarConfig has to
		// seed it from web.xml.
		var.getJSONObject("sys").remove("whitesFilters");
		FileUtils.writeStringToFile(varFile, var.toString(), StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(root, "WEB-INF/web.xml"), "<web-app><filter>"
				+ "<filter-name>XssEscape</filter-name><filter-class>com.rw.filter.XssFilter</filter-class>"
				+ "<init-param><param-name>xwlWhiteList</param-name><param-value>a.xwl</param-value></init-param>"
				+ "</filter></web-app>", StandardCharsets.UTF_8);
		return root;
	}

	@Test
	void webXmlSeedsMissingWhiteListVarsAndObserversReloadThem() throws Exception {
		File root = root();
		try {
			File varFile = new File(root, "wb/system/var.json");
			// Reloads Var from the edited var.json before anything reads it.
			Var.refreshCache();
			List<String> told = new ArrayList<>();
			// The observer appends the XSS var's current value each time it is called, so told
			// gets one entry per run.
			WebVarOpt.attach(() -> told.add(Var.getString(WebVarConstant.XSS_XWL_VAR)));

			WebVarOpt.webInfo2VarConfig();
			assertTrue(FileUtils.readFileToString(varFile, StandardCharsets.UTF_8).contains("xwlWhites"));

			// a var that exists is kept at the next start, and observers take it
			Var.add("sys.whitesFilters.XssEscape", "xwlWhites", new JSONArray("[\"b.xwl,c.xwl\", \"\", {}]"));
			WebVarOpt.webInfo2VarConfig();
			// First entry a.xwl, seeded from web.xml; second entry the value set above, kept
			// rather than overwritten.
			assertEquals(Arrays.asList("a.xwl", "b.xwl,c.xwl"), told);
		} finally {
			WebRootCopy.drop(root);
			Var.refreshCache();
		}
	}

	@Test
	void startInDatabaseModeSeedsAndStoresTheLists() throws Exception {
		TestEnv.init();
		// Base.path, Base.modulePath and ResourceManager.basePath are saved here so the finally
		// block can put them back after Base.init.
		File root = root(), path = Base.path, modulePath = Base.modulePath, resources = ResourceManager.basePath;
		// The executor is registered as sqlExecutor in a small context set into SpringContextUtil,
		// so code that looks it up there reaches the wolf data source.
		SqlExecutor db = new SqlExecutor(TestEnv.dataSource("wolf"));
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("sqlExecutor", SqlExecutor.class, () -> db);
		context.refresh();
		new SpringContextUtil().setApplicationContext(context);
		Field mode = SysConfigOperator.class.getDeclaredField("dataSource");
		mode.setAccessible(true);
		// The mode field starts at 0; the assertion after init expects the start to leave it at 1.
		mode.setInt(null, 0);
		Field tag = SysConfigDbOperator.class.getDeclaredField("PRODUCT_TAG");
		tag.setAccessible(true);
		Object shared = tag.get(null);
		// A tag from the current time marks the rows this run writes, so the delete in finally
		// removes exactly them; the old value is kept to restore.
		tag.set(null, System.currentTimeMillis());
		SysConfigDbOperator.cacheUpdateTime = null;
		Base base = new Base();
		try {
			// The servlet context's base is the copied root, so the start reads that var.json and
			// web.xml.
			base.init(new MockFilterConfig(new MockServletContext("file:" + root.getAbsolutePath())));
			assertEquals(1, SysConfigOperator.getDataSource());
			assertEquals("a.xwl", SysConfigDbOperator.readSysConfig("var").getJSONObject("sys")
					.getJSONObject("whitesFilters").getJSONObject("XssEscape").getJSONArray("xwlWhites").getString(0));
		} finally {
			base.destroy();
			// This delete must run before the tag is restored, while tag.get(null) still returns
			// this run's tag.
			db.update("DELETE FROM ks_sys_config WHERE product_tag=?", tag.get(null));
			tag.set(null, shared);
			mode.setInt(null, 0);
			new SpringContextUtil().setApplicationContext(null);
			Base.path = path;
			Base.modulePath = modulePath;
			ResourceManager.basePath = resources;
			WebRootCopy.drop(root);
			Var.refreshCache();
		}
	}
}
