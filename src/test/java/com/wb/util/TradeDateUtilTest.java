/*
 * Checks that getTradeDate steps a yyyyMMdd date by a signed count of trading days, skipping the
 * weekend, and that a text which is no date throws.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wb.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class TradeDateUtilTest {
	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	void tradeDateSkipsTheWeekend() {
		// 20240105 is a Friday, so one trading day later skips Saturday and Sunday and lands on
		// Monday 20240108.
		assertEquals("20240108", TradeDateUtil.getTradeDate("20240105", 1));
		// Two back from Monday 8th: Friday 5th, then Thursday 4th.
		assertEquals("20240104", TradeDateUtil.getTradeDate("20240108", -2));
	}

	/**
	 * Running in a separate thread lets a call that never returns fail after 20 seconds instead of
	 * hanging the run.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // the stand-in's function looped for ever
	void aTextThatIsNoDateFails() {
		assertThrows(RuntimeException.class, () -> TradeDateUtil.getTradeDate("no date", 1));
	}
}
