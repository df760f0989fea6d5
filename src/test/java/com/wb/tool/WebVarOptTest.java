package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rw.filter.XssFilter;
import com.wb.WebRootCopy;
import com.wb.common.Var;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;

public class WebVarOptTest {
	@Test
	void webXmlSeedsMissingWhiteListVarsAndObserversReloadThem() throws Exception {
		File root = WebRootCopy.make();
		try {
			File varFile = new File(root, "wb/system/var.json");
			JSONObject var = new JSONObject(FileUtils.readFileToString(varFile, StandardCharsets.UTF_8));
			var.getJSONObject("sys").remove("whitesFilters");
			FileUtils.writeStringToFile(varFile, var.toString(), StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(new File(root, "WEB-INF/web.xml"), "<web-app><filter>"
					+ "<filter-name>XssEscape</filter-name><filter-class>com.rw.filter.XssFilter</filter-class>"
					+ "<init-param><param-name>xwlWhiteList</param-name><param-value>a.xwl</param-value></init-param>"
					+ "</filter></web-app>", StandardCharsets.UTF_8);
			Var.refreshCache();
			XssFilter filter = new XssFilter();
			MockFilterConfig config = new MockFilterConfig();
			config.addInitParameter("xwlWhiteList", "a.xwl");
			filter.init(config);

			WebVarOpt.webInfo2VarConfig();
			assertEquals("a.xwl", Var.getString(WebVarConstant.XSS_XWL_VAR));
			assertTrue(FileUtils.readFileToString(varFile, StandardCharsets.UTF_8).contains("xwlWhites"));

			// a var that exists is kept at the next start, and observers take it
			Var.add("sys.whitesFilters.XssEscape", "xwlWhites", new JSONArray("[\"b.xwl,c.xwl\", \"\", {}]"));
			WebVarOpt.webInfo2VarConfig();
			assertEquals(Arrays.asList("b.xwl", "c.xwl"), filter.getWhites(WebVarConstant.XSS_XWL_VAR));
		} finally {
			WebRootCopy.drop(root);
			Var.refreshCache();
		}
	}
}
