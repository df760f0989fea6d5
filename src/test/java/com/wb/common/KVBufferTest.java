/*
 * Fills WB_KEY with rows under a fresh key name, loads KVBuffer, and deletes the rows in finally,
 * so the later checks read only the in-memory buffer.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wb.TestEnv;

import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

public class KVBufferTest {
	@Test
	void listsComeFromTheViewPerLanguageAndEditsKeepToTheBuffer() throws Exception {
		TestEnv.init();
		String kn = "KV" + System.nanoTime();
		JdbcTemplate db = new JdbcTemplate(TestEnv.dataSource("wolf"));
		String insert = "INSERT INTO WB_KEY VALUES (?, ?, ?, ?, 0, ?, ?)";
		// a value split over rows is joined in SEQ order
		db.update(insert, kn + "a", kn, "2", "two", 3, "zh-cn");
		// Rows b and c share key 1 with SEQ 1 and 2, so the zh-cn value for 1 joins o and ne into
		// one.
		db.update(insert, kn + "b", kn, "1", "o", 1, "zh-cn");
		db.update(insert, kn + "c", kn, "1", "ne", 2, "zh-cn");
		db.update(insert, kn + "d", kn, "1", "One", 1, "en");
		try {
			KVBuffer.load();
		} finally {
			db.update("DELETE FROM WB_KEY WHERE KEY_NAME=?", kn);
		}
		// Without a request the zh-cn rows answer; the en row shows up at getValue with a request
		// that prefers English.
		assertEquals("[{\"K\":1,\"V\":\"one\"},{\"K\":2,\"V\":\"two\"}]", KVBuffer.getList(kn));
		MockHttpServletRequest en = new MockHttpServletRequest();
		en.addPreferredLocale(Locale.ENGLISH);
		assertEquals("One", KVBuffer.getValue(en, kn, 1));
		assertNull(KVBuffer.getValue(kn + "X", 1)); // no such list
		assertEquals(2, KVBuffer.getKey(kn, "two"));

		KVBuffer.updateKeyName(kn, kn + "N");
		assertEquals("[]", KVBuffer.getList(kn));
		// A value starting with @ is kept as raw JSON, so V is {a:1} and not a quoted string.
		KVBuffer.save(kn + "N", Collections.singletonMap("Y", "@{a:1}"));
		assertEquals("[{\"K\":\"Y\",\"V\":{a:1}}]", KVBuffer.getList(kn + "N"));
		KVBuffer.deleteKey(kn + "N");
		assertEquals("[]", KVBuffer.getList(kn + "N"));
		// Deleting drops the name from the map, not just its entries.
		assertFalse(KVBuffer.buffer.containsKey(kn + "N"));
	}
}
