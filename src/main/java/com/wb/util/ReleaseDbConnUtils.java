/*
 * Tracks database connections passed to add, together with the call stack at registration, and
 * runs a cleaner thread that closes any connection still open after overTime seconds. buffer and
 * stackMap share one key per registration, built from the thread id, the time in milliseconds and
 * a nanosecond reading. getDate pulls the millisecond part back out, and isOverTime compares it
 * with the clock. Every five seconds the cleaner drops closed connections from both maps and
 * force-closes overdue ones, logging where they were obtained.
 */
package com.wb.util;

import java.sql.Connection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseDbConnUtils {
	private static Log log = LogFactory.getLog(ReleaseDbConnUtils.class);
    /** 最大超时时间
     * 单位：秒
     * */
    private static int overTime = 30 * 60;
    // 已登记的数据库连接，key 为 线程ID==毫秒时间--纳秒时间
    public static ConcurrentHashMap<String, Connection> buffer = new ConcurrentHashMap<String, Connection>();
    // 登记连接时的调用栈，key 与 buffer 相同
    public static ConcurrentHashMap<String, String> stackMap = new ConcurrentHashMap<String, String>();
    
    /** 收集所有连接对象，由清理线程在超时后关闭连接 */
    public static void add(Connection con) {
    	// The stack is captured now because by the time the cleaner finds the connection overdue,
    	// the code that opened it has moved on. Each frame becomes one tab-separated line of
    	// class, method and line number.
    	StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    	StringBuffer sb = new StringBuffer();
    	for(StackTraceElement e : stackTrace) {
    		sb.append(e.getClassName()).append("\t").append(e.getMethodName()).append("\t").append(e.getLineNumber()).append("\n");
    	}
    	
        // The nanoTime part keeps two registrations from the same thread in the same millisecond
        // from overwriting each other.
        String key = Thread.currentThread().getId() + "==" + System.currentTimeMillis() + "--" + System.nanoTime();
        buffer.put(key, con);
        stackMap.put(key, sb.toString());
    }
    
    public static long getDate(String date) {
    	// Takes the text between "==" and "--", so key "7==5000--123" gives 5000. Text without the
    	// markers is parsed whole, and non-numeric text throws NumberFormatException.
    	int index = date.indexOf("==");
    	if(index>0) {
    		date = date.substring(index+2);
    	}
    	index = date.indexOf("--");
    	if(index>0) {
    		date = date.substring(0,index);
    	}
    	return Long.parseLong(date);
    }
    
    public static boolean isOverTime(String key, int second) {
    	try {
		    long now = System.currentTimeMillis();
		    long date = getDate(key);
		    // With the default 1800 seconds the limit is 1,800,000 ms. A key that cannot be parsed
		    // counts as not overdue, so it is kept and logged on every pass.
		    if((now-date)<=second*1000) {
		    	return false;
		    } else {
		    	return true;
		    }
		} catch (Exception e) {
			log.error("--------------"+key);
			log.error("", e);
			return false;
		} 
    }

    public static void runCleanConn() {
        Thread thread = new Thread(new CleanConnectionThread());
        thread.setName("CleanConnectionThread");
        thread.start();
    }
    
    static class CleanConnectionThread implements Runnable {
    	@Override
    	public void run() {
    		while(true) {
    			Iterator<String> it = buffer.keySet().iterator();
    			try {
    				while (it.hasNext()) {
		            	String key = it.next();
		            	Object value = buffer.get(key);
		            	if (value != null && value instanceof Connection ) {
			                Connection conn = (Connection) value;
			                if(conn.isClosed()) {
			                	buffer.remove(key);
			                	stackMap.remove(key);
			                	continue;
			                }
			                
			                boolean timedOut = isOverTime(key, overTime);
			                if(timedOut) {// 超过最大超时时间，则释放连接
			                	try {
			                		log.error("release connection :" + conn);
			                		DbUtil.close(conn);
			                		log.error("problem------ connection not release in stack:"+ stackMap.get(key));
			                	} catch (Exception e) {
			                		log.error("", e);
			                	}
			                	buffer.remove(key);
			                	stackMap.remove(key);
			                }
			            } else {
			            	log.error(value);
			            }
		        	}
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// an interrupt (the program stopping) ends the cleaner, as it does the pool monitor
					return;
				} catch (Exception e) {
					// Reached when isClosed or the iteration throws; this skips the sleep, so the
					// next pass begins at once.
					log.error("", e);
				}
    		}
    	}
	}
    
    public static void main(String[] args) {
		System.out.println(System.nanoTime());
	}
}
