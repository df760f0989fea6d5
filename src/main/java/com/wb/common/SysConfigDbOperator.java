/*
 * Keeps system configuration documents as text rows of ks_sys_config, one row per config type and
 * product tag. A row is seeded from a JSON file when it is absent, read back as a JSON object, and
 * overwritten on save. Writes are guarded by a shared change timestamp kept through
 * CacheSynOperator under the "sys_config" type. cacheUpdateTime holds the last change this node
 * has loaded, and a write is refused if the shared time is newer. initSynData must set
 * cacheUpdateTime before writeSysConfig runs, because the comparison reads it.
 */
package com.wb.common;

import cn.hutool.core.util.IdUtil;

import java.io.File;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Map;

import ks.fintech.bw.api.utils.CacheSynOperator;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.core.exception.KRuntimeException;
import ks.fintech.framework.sql.DbUtils;
import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.DateUtils;
import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigDbOperator {
	
	private static Logger log = LoggerFactory.getLogger(SysConfigDbOperator.class);
	
	/**
	 * Resolved from Spring when the class initializes, so the Spring context must be up before any
	 * member of this class is first used.
	 */
	private static SqlExecutor sqlExecutor = (SqlExecutor) SpringContextUtil.getBean("sqlExecutor");
	
	private static String SYN_TYPE = "sys_config";
	
	public static Timestamp cacheUpdateTime = null; 
	
	/**
	 * Read once at class load; every query and insert is scoped to this tag.
	 */
	private static long PRODUCT_TAG = ProductTagOperator.readProductTag();
	
	public static void initTableData(String configType,String path) throws KException{
		try{
			String selSql = "SELECT config_content FROM ks_sys_config WHERE config_type=? and product_tag=?";
			Map<String,Object> map = sqlExecutor.queryMap(selSql, configType,PRODUCT_TAG);
			// A null map is taken as "no row", so seeding happens only once per type and tag, and
			// existing database content is never replaced by the file.
			if(map == null){
				String content = FileUtils.readFileToString(new File(path), "utf-8");
				String insSql = "INSERT INTO ks_sys_config(config_id,config_content,config_type,update_time,product_tag) values(?,?,?,?,?)";
				// A snowflake id serves as config_id: types seeded within one millisecond get ids of their own.
				sqlExecutor.update(insSql, IdUtil.getSnowflakeNextId(),content,configType,DateUtils.getCurrentTimestamp(),PRODUCT_TAG);
			}
		}catch(Exception e){
			log.error("Init table[ks_sys_config] error",e);
			throw new KException(e);
		}
	}
	
	public static JSONObject readSysConfig(String configType){
		String sql = "SELECT config_content FROM ks_sys_config WHERE config_type=? and product_tag=?";
		Map<String,Object> map = sqlExecutor.queryMap(sql, configType,PRODUCT_TAG);
		// The column is looked up by its upper-case label; a Clob is read through DbUtils, and any
		// other type through toString.
		Object configContent = map.get("CONFIG_CONTENT");
		String content = "";
		if(configContent != null){
			if(configContent instanceof Clob){
				Clob clob = (Clob)configContent;
				content = DbUtils.getClobString(clob);
			}else{
				content = configContent.toString();
			}
		}
		return new JSONObject(content);
	}
	
	public static synchronized void writeSysConfig(String configType,String content){
		Timestamp lastChangeTime = getLastChangeTime();
		// This is an optimistic check: if the shared time is 5000 ms and the local time is 3000
		// ms, another node changed the config after this node loaded it, so the write is rejected
		// instead of overwriting that change.
		if(lastChangeTime.getTime()>cacheUpdateTime.getTime()){
			throw new KRuntimeException("Local cache invalid, write failed");
		}
		String sql = "UPDATE ks_sys_config SET config_content=?,update_time=? WHERE config_type=? AND product_tag=?";
		Timestamp ts = DateUtils.getCurrentTimestamp();
		int ret = sqlExecutor.update(sql, content,ts,configType,PRODUCT_TAG);
		if(ret<0){
			log.warn("Update ks_sys_config table failed");
			throw new KRuntimeException();
		}
		// The shared time and cacheUpdateTime are moved to the same ts, so the refresh poll does
		// not treat this node's own write as a foreign change.
		synLastUpdateTime(ts);
	}
	
	private static void synLastUpdateTime(Timestamp ts){
		synDbUpdateTime(ts);
		cacheUpdateTime = ts;
	}
	
	/**
	 * Stamps the current time as a change, so other nodes polling the shared time reload their
	 * caches, while this node counts itself as up to date.
	 */
	public static void synCacheAndDbUpdateTime() {
		Timestamp ts = DateUtils.getCurrentTimestamp();
		synDbUpdateTime(ts);
		cacheUpdateTime = ts;
	}

	public static Timestamp getLastChangeTime() {
		return CacheSynOperator.getLastChangeTime(sqlExecutor, SYN_TYPE);
	}

	private static void synDbUpdateTime(Timestamp ts) {
		CacheSynOperator.synDbUpdateTime(sqlExecutor, ts, SYN_TYPE);
	}

	public static void initSynData() {
		cacheUpdateTime = CacheSynOperator.initSynData(sqlExecutor, SYN_TYPE);
	}
	
}
