package com.wb.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;
import com.wb.common.Base;
import com.wb.common.Var;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The module tree saved to WB_RESOURCE_PATH, then copied to WB_LOGICAL_MENU. */
public class MenuEntryTest {
	@Test
	void saveMenuInProcedureLogicModeFillsTheLogicalMenu() throws Exception {
		TestEnv.init();
		File modulePath = Base.modulePath;
		Base.modulePath = new File("src/main/webapp/wb/modules").getAbsoluteFile();
		TestEnv.setVar("sys.spLogic", "isSpLogic", true);
		JdbcTemplate db = new JdbcTemplate(TestEnv.dataSource("wolf"));
		try {
			db.update("DELETE FROM WB_LOGICAL_MENU");
			// SaveMenu copies, on a connection of its own, the rows committed before this save
			MenuEntry.saveMenu(null, null);
			MenuEntry.saveMenu(null, null);
			assertTrue(db.queryForObject("SELECT count(*) FROM WB_RESOURCE_PATH", Integer.class) > 0);
			assertEquals(0, db.queryForObject("SELECT count(*) FROM WB_RESOURCE_PATH"
					+ " WHERE PATH NOT IN (SELECT PATH FROM WB_LOGICAL_MENU)", Integer.class));
		} finally {
			Base.modulePath = modulePath;
			Var.refreshCache();
		}
	}
}
