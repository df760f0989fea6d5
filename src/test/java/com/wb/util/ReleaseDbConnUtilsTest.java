/*
 * Checks the pool monitor and the leaked-connection cleaner together. Standard error is redirected
 * into a buffer so the monitor's log can be searched. One of two connections is entered into
 * ReleaseDbConnUtils.buffer with a backdated key. The test then expects only that connection to
 * end up closed.
 */
package com.wb.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** MonitorDbUtils and ReleaseDbConnUtils, on the connections DbUtil registers with them. */
public class ReleaseDbConnUtilsTest {
	@Test
	void poolUseIsLoggedAndLeakedConnectionsAreClosed() throws Exception {
		TestEnv.init();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The stream is restored in the finally block, so a failing assertion cannot leave later
		// tests writing into this buffer.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try (Connection leaked = DbUtil.getConnection(); Connection kept = DbUtil.getConnection()) {
			// registered as if taken two hours ago
			ReleaseDbConnUtils.buffer.put("1==" + (System.currentTimeMillis() - 7_200_000L) + "--1", leaked);
			MonitorDbUtils.monitorDatSource();
			ReleaseDbConnUtils.runCleanConn();
			// Polls at most 100 times at 100 ms, about 10 seconds, because the closing and the
			// logging may land after these calls return.
			for (int i = 0; i < 100 && !(leaked.isClosed() && log.toString("UTF-8").contains("active=")); i++) {
				Thread.sleep(100);
			}
			assertTrue(leaked.isClosed());
			// kept was never backdated, so the cleaner must leave it open.
			assertFalse(kept.isClosed());
			assertTrue(log.toString("UTF-8").contains("connection pool :"), log.toString("UTF-8"));
		} finally {
			System.setErr(err);
		}
	}
}
