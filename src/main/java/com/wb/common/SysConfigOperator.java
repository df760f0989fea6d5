/*
 * Decides once whether system configuration lives in the ks_sys_config table or in JSON files
 * under the web content folder, then routes reads and writes to that store. dataSource starts at 0
 * and is set to 1 (database) or 2 (files) by checkTableExist, or set to 1 by setSysConfigFromDb.
 * SysConfigDbSyn waits on this value. While it is still 0, reads and writes use the files.
 */
package com.wb.common;

import com.wb.util.FileUtil;
import com.wb.util.JsonUtil;

import java.io.File;

import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.PathUtil;
import ks.fintech.framework.utils.SpringContextUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigOperator {
	
	private static Logger log = LoggerFactory.getLogger(SysConfigOperator.class);
	
	/**
	 * Volatile, so the polling thread in SysConfigDbSyn sees the new value without taking the
	 * lock.
	 */
	private static volatile int dataSource = 0;//0:init;1:db;2:file
	
	public static int getDataSource(){
		return dataSource;
	}
	
	public static void setSysConfigFromDb(){
		SysConfigOperator.dataSource = 1;
	}
	
	public static void checkTableExist(){
		// Double-checked locking: the outer check skips the lock once a source is chosen, and the
		// inner check keeps two threads from both probing and seeding.
		if(dataSource == 0){
			synchronized (SysConfigOperator.class) {
				if(dataSource == 0){
					try{
						SqlExecutor sqlExecutor = (SqlExecutor) SpringContextUtil.getBean("sqlExecutor");
						String sql = "select * from ks_sys_config";
						// Probe query: it returns only if the table is reachable; any exception
						// goes to the catch.
						sqlExecutor.queryMapList(sql, null);
						// Set before seeding; if any initTableData call throws, the catch below
						// sets it to 2, so files are used.
						dataSource = 1;
						SysConfigDbOperator.initTableData("var", getSysConfigFilePath("var"));
						SysConfigDbOperator.initTableData("url", getSysConfigFilePath("url"));
						SysConfigDbOperator.initTableData("controls", getSysConfigFilePath("controls"));
					}catch(Exception e){
						String msg = e.toString();
						// All three branches set 2, so any failure of the probe or the seeding
						// selects file storage.
						if(msg.contains("表或视图不存在") || msg.contains("ORA-00942")){
							dataSource = 2;
						}else if(msg.contains("Table") && msg.contains("doesn't exist")){
							dataSource = 2;
						}else{
							dataSource = 2;
						}
					}
				}
			}
		}
	}
	
	public static JSONObject readConfig(String configType){
		try {
			switch(dataSource){
			case 1:
				return SysConfigDbOperator.readSysConfig(configType);
			case 2:
				return JsonUtil.readObject(new File(getSysConfigFilePath(configType)));
			default:
				return JsonUtil.readObject(new File(getSysConfigFilePath(configType)));
			}	
		}catch (Exception e) {
			log.error("read {}.json error",configType,e);
			throw new RuntimeException(e);
		}
	}
	
	public static void writeConfig(String configType,String content){
		try {
			switch(dataSource){
			case 1:
				SysConfigDbOperator.writeSysConfig(configType,content);
				break;
			case 2:
				FileUtil.syncSave(new File(getSysConfigFilePath(configType)), content);
				break;
			default:
				FileUtil.syncSave(new File(getSysConfigFilePath(configType)), content);
				break;
			}	
		}catch (Exception e) {
			log.error("write {}.json error",configType,e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * For example, configType "url" yields the web content path followed by wb, system and
	 * url.json, joined with the platform separator.
	 */
	public static String getSysConfigFilePath(String configType){
		String sep = File.separator;
		return new StringBuilder()
				.append(PathUtil.getWebContent())
				.append(sep)
				.append("wb")
				.append(sep)
				.append("system")
				.append(sep)
				.append(configType)
				.append(".json").toString();
	}
	
	public static String getRelFilePath(String relFilePath){
		String sep = File.separator;
		return new StringBuilder()
				.append(PathUtil.getWebContent())
				.append(sep)
				.append(relFilePath).toString();
	}
	
}
