/*
 * Keeps a registry of DataSource objects keyed by JNDI name and runs a background thread that logs
 * each registered pool's active, idle and maximum connection counts once per waitTime seconds. add
 * fills the shared dsMap, and monitorDatSource starts the loop. Each pass calls monitorDatasource,
 * which calls showDs for each pool, and showDs passes the counts to showDbPool, which formats the
 * line and picks the log level. Only Druid and Tomcat JDBC pools are read; any other pool class is
 * logged as a warning.
 */
package com.wb.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitorDbUtils {
	/** 两次监控之间的间隔时间，单位：秒 */
	public static int waitTime = 3600;
	private static Log log = LogFactory.getLog(MonitorDbUtils.class);

	/**
	 * Each call starts one more monitoring thread. The loop ends only on an interrupt, which takes
	 * effect at the thread's next sleep.
	 */
	public static void monitorDatSource() {
		Thread thread = new Thread(new MonitorDatasourceThread());
		thread.setName("MonitorDatasourceThread");
		thread.start();
	}

	static class MonitorDatasourceThread implements Runnable {
		@Override
		public void run() {
			while (true) {
                try {
					// An exception from any pool ends the rest of that pass. It is logged, and the
					// loop still sleeps and tries again.
					monitorDatasource();
				} catch (Exception e) {
					log.error("", e);
				}
				try {
					// waitTime is in seconds and is read again on every pass; the default 3600
					// gives 3,600,000 ms, which is one hour.
					Thread.sleep(1000 * waitTime);
				} catch (InterruptedException e) {
					// an interrupt (the program stopping) ends the monitor
					log.error("", e);
					return;
				}
			}
		}
	}

	/** 监控DataSource使用，如果剩余不到10个可用，则记录错误日志 */
	private static void monitorDatasource() {
		log.debug("dataSource monior--------");
        // Iterates the live values of the ConcurrentHashMap, so a pool added during a pass may or
        // may not be seen, and no ConcurrentModificationException is thrown.
        for(Iterator<DataSource> iterator = dsMap.values().iterator();iterator.hasNext();){
            if(iterator==null) {				
                continue;
            }
            DataSource ds = iterator.next();
            showDs(ds);
        }
	}

	private static void showDs(DataSource ds) {
        String className = ds.getClass().getName();
        long active, max, idle;
        // Matches the exact class name, so a subclass of either pool type falls through to the
        // warning branch. For Druid, idle is the pooled count of connections waiting to be lent.
        if(className.equals("com.alibaba.druid.pool.DruidDataSource")) {
            DruidDataSource druidDs = (DruidDataSource) ds;
            active = druidDs.getActiveCount();
            max = druidDs.getMaxActive();
            idle = druidDs.getPoolingCount();
            showDbPool(druidDs.getName(), idle, max, active);
        } else if(className.equals("org.apache.tomcat.jdbc.pool.DataSource")) {
            org.apache.tomcat.jdbc.pool.DataSource tomcatDs = (org.apache.tomcat.jdbc.pool.DataSource) ds;
            active = tomcatDs.getActive();
            max = tomcatDs.getMaxActive();
            idle = tomcatDs.getNumIdle();
            showDbPool(tomcatDs.getName(), idle, max, active);
        } else {
            log.warn("dataSource factory not in list of show:"+className);
        }
	}

	private static void showDbPool(String name, long idle, long max, long active) {
        StringBuffer sb = new StringBuffer();
        sb.append("connection pool :").append(name)
        .append(" ").append("active=").append(active).append(" ")
        .append("idle=").append(idle).append(" ")
        .append("max= ").append(max).append("\n");
        // 剩余数小于10个，打印错误日志
        if ((max - active) < 10) {
            // Reached when max minus active is under 10: max=50 with active=45 gives 5 and lands
            // here, while active=40 gives exactly 10 and is logged at info.
            log.error(sb);
        } else {
            log.info(sb);
        }	    
	}

    private static ConcurrentHashMap<String, DataSource> dsMap = new ConcurrentHashMap<String, DataSource>();
    /**
     * Keeps the first DataSource registered under a JNDI name and ignores later ones with the same
     * name. A null jndi or ds makes the ConcurrentHashMap throw NullPointerException.
     */
    public static void add(String jndi, DataSource ds) {
        if(dsMap.get(jndi)==null) {
            dsMap.put(jndi, ds);
        }
    }
}
