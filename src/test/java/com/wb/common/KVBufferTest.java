package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wb.TestEnv;
import com.wb.util.DbUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class KVBufferTest {
	@Test
	void listsComeFromTheViewPerLanguageAndEditsKeepToTheBuffer() throws Exception {
		TestEnv.init();
		String kn = "KV" + System.nanoTime();
		try (Connection conn = DbUtil.getConnection(); Statement st = conn.createStatement()) {
			// a value split over rows is joined in SEQ order
			st.executeUpdate("INSERT INTO WB_KEY VALUES ('" + kn + "a','" + kn + "','2','two',0,3,'zh-cn')");
			st.executeUpdate("INSERT INTO WB_KEY VALUES ('" + kn + "b','" + kn + "','1','o',0,1,'zh-cn')");
			st.executeUpdate("INSERT INTO WB_KEY VALUES ('" + kn + "c','" + kn + "','1','ne',0,2,'zh-cn')");
			st.executeUpdate("INSERT INTO WB_KEY VALUES ('" + kn + "d','" + kn + "','1','One',0,1,'en')");
			try {
				KVBuffer.load();
			} finally {
				st.executeUpdate("DELETE FROM WB_KEY WHERE KEY_NAME='" + kn + "'");
			}
		}
		assertEquals("[{\"K\":1,\"V\":\"one\"},{\"K\":2,\"V\":\"two\"}]", KVBuffer.getList(kn));
		MockHttpServletRequest en = new MockHttpServletRequest();
		en.addPreferredLocale(Locale.ENGLISH);
		assertEquals("One", KVBuffer.getValue(en, kn, 1));
		assertEquals(2, KVBuffer.getKey(kn, "two"));

		KVBuffer.updateKeyName(kn, kn + "N");
		assertEquals("[]", KVBuffer.getList(kn));
		KVBuffer.save(kn + "N", Collections.singletonMap("Y", "@{a:1}"));
		assertEquals("[{\"K\":\"Y\",\"V\":{a:1}}]", KVBuffer.getList(kn + "N"));
		KVBuffer.deleteKey(kn + "N");
		assertEquals("[]", KVBuffer.getList(kn + "N"));
		assertFalse(KVBuffer.buffer.containsKey(kn + "N"));
	}
}
