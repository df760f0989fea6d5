package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;
import com.wb.WebRootCopy;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

public class SysConfigOperatorTest {
	private static final long TAG = System.currentTimeMillis();
	private static File root;
	private static SqlExecutor db;

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		root = WebRootCopy.make();
		FileUtils.writeStringToFile(new File(root, "wb/system/productTag"), "" + TAG, StandardCharsets.UTF_8);
		ProductTagOperator.refreshProductTag();
		db = new SqlExecutor(TestEnv.dataSource("wolf"));
	}

	@AfterAll
	static void done() throws Exception {
		start(null);
		db.update("DELETE FROM ks_sys_config WHERE product_tag=?", TAG);
		WebRootCopy.drop(root);
		ProductTagOperator.refreshProductTag();
		Var.refreshCache();
		UrlBuffer.refreshCache();
	}

	/** Mode undecided, with the given sqlExecutor bean, then checkTableExist as the start does. */
	private static void start(SqlExecutor bean) throws Exception {
		Field mode = SysConfigOperator.class.getDeclaredField("dataSource");
		mode.setAccessible(true);
		mode.setInt(null, 0);
		GenericApplicationContext context = new GenericApplicationContext();
		if (bean != null) {
			context.registerBean("sqlExecutor", SqlExecutor.class, () -> bean);
		}
		context.refresh();
		new SpringContextUtil().setApplicationContext(bean == null ? null : context);
		if (bean != null) {
			SysConfigOperator.checkTableExist();
		}
	}

	/** Stamps the shared change time of the config, as a write on another node does. */
	private static void otherNodeChanged() throws Exception {
		Thread.sleep(10);
		db.update("UPDATE KS_CACHE_SYN SET CHANGE_TIME=? WHERE SYN_TYPE='sys_config'",
				new Timestamp(System.currentTimeMillis()));
	}

	@Test
	void databaseStoreIsSeededWrittenAndFollowsOtherNodes() throws Exception {
		start(db);
		assertEquals(1, SysConfigOperator.getDataSource());
		assertEquals(3, db.queryMapList("SELECT 1 FROM ks_sys_config WHERE product_tag=?", TAG).size());
		UrlBuffer.refreshCache();
		// a node that has not loaded the newest change may not write
		SysConfigDbOperator.initSynData();
		otherNodeChanged();
		UrlBuffer.put("/t", "a.xwl");
		assertThrows(RuntimeException.class, UrlBuffer::save);

		SysConfigDbSyn.startSyn();
		UrlBuffer.save();
		assertTrue(SysConfigDbOperator.readSysConfig("url").has("/t"));
		assertFalse(FileUtils.readFileToString(new File(root, "wb/system/url.json"), "UTF-8").contains("/t"));

		db.update("UPDATE ks_sys_config SET config_content=? WHERE config_type='url' AND product_tag=?",
				"{\"/t\": \"b.xwl\"}", TAG);
		otherNodeChanged();
		for (int i = 0; i < 100 && !"b.xwl".equals(UrlBuffer.get("/t")); i++) {
			Thread.sleep(100);
		}
		assertEquals("b.xwl", UrlBuffer.get("/t"));
	}

	@Test
	void withoutTheTableTheStoreIsTheFiles() throws Exception {
		start(new SqlExecutor(TestEnv.dataSource("wolfdata")));
		assertEquals(2, SysConfigOperator.getDataSource());
		UrlBuffer.refreshCache();
		UrlBuffer.put("/f", "f.xwl");
		UrlBuffer.save();
		assertTrue(FileUtils.readFileToString(new File(root, "wb/system/url.json"), "UTF-8").contains("f.xwl"));
	}
}
