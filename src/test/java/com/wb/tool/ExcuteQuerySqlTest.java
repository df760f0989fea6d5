package com.wb.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A query on a schema through the dynamicJDBC settings of ck-config.properties. */
public class ExcuteQuerySqlTest {
	@Test
	void queryOnTheNamedSchema() throws Exception {
		assertEquals("{columns=[USER_ID, AB], rows=[{USER_ID=u1, AB=ab}]}", // || joins: Oracle mode
				ExcuteQuerySql.excuteSql("wolf", "select USER_ID, 'a' || 'b' as AB from WB_USER where USER_ID = 'u1'").toString());
	}
}
