/*
 * Inserts two functions and a white-list row for role user through the Spring context's
 * JdbcTemplate, then asks ResourceUtils whether that item may be used under several role sets. One
 * function needs login and the other does not; the admin role and the open function pass without
 * any row for them.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;

import java.util.Collections;
import java.util.List;

import ks.fintech.framework.utils.SpringContextUtil;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** May a user with these roles and resource lists use an item of a function. */
public class ResourceUtilsTest {
	@Test
	void itemsOfWhiteListsAreKeptForTheirRoles() throws Exception {
		TestEnv.init();
		try (FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml")) {
			JdbcTemplate db = spring.getBean(JdbcTemplate.class);
			// The id comes from nanoTime's last eight digits so repeated runs on the shared server
			// get new rows; for example, nanoTime 9876512345678 gives 500000000 + 12345678 =
			// 512345678, and id + 1 is the open function.
			long id = 500000000L + System.nanoTime() % 100000000L;
			String item = "item" + id, func = String.valueOf(id), open = String.valueOf(id + 1);
			db.update("insert into BW_FUNCTION (FUNC_ID, MENU_ID, FUNC_PATH, LOGIN_REQUIRED) values (?, 0, ?, '1')", id, "modules/r" + id + ".xwl");
			db.update("insert into BW_FUNCTION (FUNC_ID, MENU_ID, FUNC_PATH, LOGIN_REQUIRED) values (?, 0, ?, '0')", id + 1, "modules/o" + id + ".xwl");
			db.update("insert into BW_RESOURCE_PERM (ROLE_ID, RESOURCE_PATH, PERM_TYPE) values ('user', ?, 'W')", item);
			String[] user = { "user" }, other = { "other" };
			List<String> none = Collections.emptyList();

			// the store decides, both ways
			assertTrue(ResourceUtils.resourceCanAccess(Collections.singletonList(item), none, item, func, user));
			// With empty resource lists, role other has no row for the item and is refused.
			assertFalse(ResourceUtils.resourceCanAccess(none, none, item, func, other));
			assertTrue(ResourceUtils.resourceCanAccess(none, none, item, func, new String[] { "admin" }));
			// Null roles are refused on the function with LOGIN_REQUIRED '1' but pass on the one
			// with '0' below.
			assertFalse(ResourceUtils.resourceCanAccess(none, none, item, func, null));
			assertTrue(ResourceUtils.resourceCanAccess(none, none, item, open, null)); // no login needed
		} finally {
			// Clears the context SpringContextUtil holds, so later code does not reach the one
			// closed by the try.
			new SpringContextUtil().setApplicationContext(null);
		}
	}
}
