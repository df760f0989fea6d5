package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wb.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TradeDateUtilTest {
	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	void tradeDateSkipsTheWeekend() {
		assertEquals("20240108", TradeDateUtil.getTradeDate("20240105", 1));
		assertEquals("20240104", TradeDateUtil.getTradeDate("20240108", -2));
	}
}
