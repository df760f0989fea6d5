/*
 * Starts background polling that keeps in-memory caches in step with the database copy of system
 * configuration. startSyn blocks, re-checking every SYN_TIME ms, until SysConfigOperator has
 * chosen a data source. Only when that source is the database (1) does it load the starting sync
 * time and submit a looping task to the shared thread pool. Every two seconds the task compares
 * the shared change time with SysConfigDbOperator.cacheUpdateTime and, when the shared time is
 * newer, reloads the Var, UrlBuffer and Controls caches.
 */
package com.wb.common;

import com.wb.interact.Controls;

import java.sql.Timestamp;

import ks.fintech.framework.core.exception.KRuntimeException;
import ks.fintech.framework.threadpool.DefaultThreadPool;

public class SysConfigDbSyn {

	
	private static long SYN_TIME = 2000;
	
	public static void startSyn(){
		int type = SysConfigOperator.getDataSource();
		waitVarLoad(type);
		type = SysConfigOperator.getDataSource();
		if(type == 1){
			SysConfigDbOperator.initSynData();
			RefreshTask task = new RefreshTask();
			DefaultThreadPool.getThreadPoolTaskExecutor().execute(task);
		}
	}
	
	private static class RefreshTask extends Thread{

    	public RefreshTask() {
			super("RefreshCacheTask");
		}
    	
		@Override
		public void run() {
			while(true){
				try {
					Thread.sleep(SYN_TIME);
				} catch (InterruptedException e) {
					throw new KRuntimeException(e);
				}
				refresh();
			}
		}

		private void refresh() {
			Timestamp lastChange = SysConfigDbOperator.getLastChangeTime();
			Timestamp cacheChange = SysConfigDbOperator.cacheUpdateTime;
			if(lastChange.getTime()>cacheChange.getTime()){
				Var.refreshCache();
				UrlBuffer.refreshCache();
				Controls.refreshCache();
				// The seen time is stored only after all three reloads, so each change triggers
				// one reload.
				SysConfigDbOperator.cacheUpdateTime = lastChange;
			}
		}
		
    }
	
	private static void waitVarLoad(int type){
		while(type == 0){
			try {
				Thread.sleep(SYN_TIME);
			} catch (InterruptedException e) {
				throw new KRuntimeException(e);
			}
			type = SysConfigOperator.getDataSource();
		}
	}
	
}
