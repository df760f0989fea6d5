/*
 * Quartz job that reads the current time from the database with one query and then, on Windows
 * hosts only, sets the machine's date and time to it through the cmd date and time commands. The
 * date starts as the JVM clock, and sysDate runs in finally, so a failed query still leads to a
 * sync with local time.
 */
package com.wb.task;

import com.wb.util.DateUtil;
import com.wb.util.DbUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDbtime implements Job {

	private static final Logger logger = LoggerFactory.getLogger(SyncDbtime.class);
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		Connection connection = null;
		PreparedStatement st  = null;
		ResultSet rs = null;
		Date date = new Date();
		String sql = "Select sysdate from dual";
		
		try {
			connection = DbUtil.getConnection();
			st = connection.prepareStatement(sql);
			rs = st.executeQuery();
			
			// With several rows the last one wins; with none, the JVM time set above stays.
			while (rs.next()) {
				date = rs.getTimestamp("SYSDATE");
			}
		} catch (Exception e) {
			logger.error("获取系统时间失败");
		} finally {
			DbUtil.close(st);
			DbUtil.close(connection);
			try {
				sysDate(date);
			} catch (IOException e) {
				logger.error("同步失败！");
			}
		}
	}

	public static void sysDate(Date date) throws IOException {
		String day = DateUtil.format(date, "yyyy-MM-dd");
		String time = DateUtil.format(date, "HH:mm:ss");
		
		String os = System.getProperty("os.name");
		if(os.toUpperCase().contains("WINDOWS")) {
			
			// Date and time are set by two separate commands; for this first one, its error
			// stream, read as GBK, is echoed to standard output before waiting for it to end.
			Process p = Runtime.getRuntime().exec("cmd /c date " + day);
			Reader reader = null;
			String line = null;
			try{
				reader = new InputStreamReader(p.getErrorStream(), "GBK");
				BufferedReader bf = new BufferedReader(reader);
				while ((line = bf.readLine()) != null) {
				System.out.println(line);
				}
				p.waitFor();
			} catch (Exception e) {
				logger.error("",e);
			} finally {
				if (reader != null) {
					reader.close();
				}
				p.getInputStream().close();
				p.getOutputStream().close();
			}
			// This second command is started but not waited for or drained.
			Runtime.getRuntime().exec("cmd /c time " + time);
		}
	}
}
