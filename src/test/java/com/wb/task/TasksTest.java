/*
 * Loads the scheduler settings from the classpath quartz.properties, gives the instance a name of
 * its own, and fires the DemoTask and SyncDbtime jobs once by hand. A job listener records the
 * simple class name of each job that finishes without an exception. Meanwhile System.err is
 * redirected into a buffer so the jobs' printed output can be checked afterwards. The test polls
 * until two names are recorded or the wait runs out, then restores System.err and shuts the
 * scheduler down before asserting.
 */
package com.wb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class TasksTest {
	@Test
	void jobsOfTheStartRunUnderQuartz() throws Exception {
		TestEnv.init();
		// the start's settings and jobs file, under a name of its own
		Properties props = new Properties();
		try (InputStream in = TasksTest.class.getResourceAsStream("/quartz.properties")) {
			props.load(in);
		}
		// StdSchedulerFactory hands back a scheduler already registered under the same instance
		// name, so a distinct name makes this test build and start its own.
		props.setProperty("org.quartz.scheduler.instanceName", "TasksTest");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		// The listener is called on Quartz worker threads while the test thread reads the size,
		// hence the synchronized set.
		Set<String> ran = Collections.synchronizedSet(new HashSet<String>());
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "done";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				if (e == null) {
					ran.add(context.getJobDetail().getJobClass().getSimpleName());
				}
			}
		});
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			scheduler.start();
			scheduler.triggerJob(JobKey.jobKey("DemoTask"));
			scheduler.triggerJob(JobKey.jobKey("SyncDbtime"));
			// At most 200 rounds of 100 ms, about 20 seconds; the loop stops early once both jobs
			// are recorded.
			for (int i = 0; i < 200 && ran.size() < 2; i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setErr(err);
			// Passing true makes shutdown wait for running jobs, so their output is in the buffer
			// before it is read.
			scheduler.shutdown(true);
		}
		assertEquals(2, ran.size());
		// The buffer holds what the jobs wrote to System.err; one text must appear in it and the
		// failure text named in the assertion message must not.
		assertTrue(log.toString("UTF-8").contains("示例任务3"));
		assertFalse(log.toString("UTF-8").contains("获取系统时间失败"), "SyncDbtime could not read the database time");
	}
}
