package com.wb.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;

import ks.fintech.framework.utils.SpringContextUtil;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Search, then replace, in the content of every function of the module store. */
public class SearchUtilsTest {
	@Test
	void searchThenReplace() throws Exception {
		TestEnv.init();
		try (FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml")) {
			JdbcTemplate db = spring.getBean(JdbcTemplate.class);
			long id = 700000000L + System.nanoTime() % 100000000L;
			String word = "w" + id, insert = "insert into BW_FUNCTION (FUNC_ID, MENU_ID, FUNC_PATH, FUNC_CONTENT) values (?, 0, ?, ?)";
			db.update(insert, id, "modules/" + word + "a.xwl", "{\"html\":\"Say " + word + " to all\"}");
			db.update(insert, id + 1, "modules/" + word + "b.xwl", "{\"html\":\"" + word.toUpperCase() + "x\"}");
			// the caller's scanner: here one that names the modules whose content matches
			ScanXwl scanner = (root, file, pattern, rows, pos) -> {
				if (pattern.matcher(root.toString()).find()) {
					rows.put(file);
				}
			};
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.getSession().setAttribute("sys.username", "dev");
			request.addParameter("search", word);
			request.addParameter("whole", "true");
			JSONArray rows = new JSONArray();
			SearchUtils.dealXwl(request, new MockHttpServletResponse(), rows, scanner, "wb");
			assertEquals("[\"wb/modules/" + word + "a.xwl\"]", rows.toString()); // whole words only

			db.update(insert, id + 2, "modules/" + word + "c.xwl", "{\"" + word + "\":\"" + word + "\"}"); // the word as a name too
			request.addParameter("isReplace", "true");
			request.addParameter("replace", "$1");
			request.setParameter("caseSensitive", "true");
			SearchUtils.dealXwl(request, new MockHttpServletResponse(), rows = new JSONArray(), scanner, "wb");
			assertEquals("wb/modules/" + word + "a.xwl", rows.getJSONObject(0).get("path")); // the path of the search row
			assertEquals("{\"html\":\"Say $1 to all\"} dev", db.queryForObject(
					"select concat(FUNC_CONTENT, ' ', LAST_UPDATE_USER) from BW_FUNCTION where FUNC_ID=?", String.class, id));
			assertEquals("{\"" + word + "\":\"$1\"}", db.queryForObject("select FUNC_CONTENT from BW_FUNCTION where FUNC_ID=?", String.class, id + 2));
		} finally {
			new SpringContextUtil().setApplicationContext(null);
		}
	}
}
