/*
 * Quartz job that does nothing but write one fixed info-level log message each time the scheduler
 * fires it.
 */
package com.wb.task;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DemoTask implements Job {

	private static final Log log = LogFactory.getLog(DemoTask.class);
	
	@Override
	public void execute(JobExecutionContext context)throws JobExecutionException {
		log.info("示例任务3");
	}
}
