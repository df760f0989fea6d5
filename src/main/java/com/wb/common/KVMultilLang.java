/*
 * Loads lookup categories (code-to-label pairs) from a configurable view, groups them by language,
 * category name and key, and serves lookups, JSON lists and in-memory edits. load must run first:
 * it fills multiLangBuffer, the set of supported languages that optLang checks, and the
 * default-language copy held by KVBuffer. The edit methods change the map for one language and,
 * for the default language, also KVBuffer's buffer; none of them writes to the database.
 */
package com.wb.common;

import com.wb.util.DbUtil;
import com.wb.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持多语言的KV
 */
public class KVMultilLang{
	/**
	 * getKey returns this key when no entry matches the requested label but the category maps this
	 * key to UNDEFINED_VALUE.
	 */
	private static final String UNDEFINED_KEY = "u";
	private static final String UNDEFINED_VALUE = "未定义";
	
	private static Logger logger = LoggerFactory.getLogger(KVMultilLang.class);

	/**
	 * Maps language to category name to key to label; load replaces it as a whole.
	 */
	private static ConcurrentHashMap<String,Map<String, Map<Object,String>>> multiLangBuffer;//KV

	/** 所有支持的语言 */
	private static Set<String> supportLangSet = new HashSet<>();

	/** 默认语言 */
	public static String DEFAULT_LANG = "zh-cn";

	public static Map<String,Map<Object,String>> getLangBuffer(String lang) {
		Map<String, Map<Object,String>> map = multiLangBuffer.get(lang);
		// lang must be a loaded language, because the ConcurrentHashMap copy constructor rejects a
		// null map.
		return new ConcurrentHashMap<>(map);
	}
	/**
	 * 根据请求的语言，获得KV列表（json格式）
	 * @param keyName 类型名称
	 */
	public static String getList(String lang, String keyName){
		// lang must be loaded, as it is when it comes from optLang; an unknown category yields
		// "[]".
		Map<String, Map<Object,String>> ret = multiLangBuffer.get(lang);
		Map<Object,String> map = ret.get(keyName);
		if(map == null){
			return "[]";
		}
		return getListJson(map);
	}
	
	/**
	 * Each entry becomes {"K":key,"V":value}, and the entries are joined by commas in the map's
	 * iteration order.
	 */
	private static String getListJson(Map<Object,String> map){
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		for(Object key : map.keySet()){
			buf.append("{\"K\":");
			// Integer keys are written without quotes; any other key is cast to String, so keys
			// must be either Integer or String.
			if( key instanceof Integer ) {
			  // 对于KVBuffer的KEY如果是整型，那么输出json时就不应该给key加引号
			  buf.append(Integer.toString(((Integer)key).intValue()));
			} else {
			  buf.append(StringUtil.quote((String)key));// K
			}
			buf.append(",\"V\":");
			String value = map.get(key);//V
			// A leading "@" marks a raw JSON value: the rest is written unquoted, so "@true" is
			// output as true.
			if(value.startsWith("@")){
				value = value.substring(1);
			}else{
				value = StringUtil.quote(value);
			}
			buf.append(value);			
			buf.append("}");
			buf.append(",");
		} 
		// Removes the trailing comma; for an empty map the buffer holds only "[", so this step is
		// skipped and the result is "[]".
		if(buf.length() > 1){
			buf.setLength(buf.length()-1);
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * 根据参数类型keyName和value的值返回key（请求语言版本）
	 * @param keyName
	 * @param value
	 * @return
	 */
	public static Object getKey(String lang, String keyName, String value) {
		Map<String, Map<Object,String>> langbuffer = multiLangBuffer.get(lang);
		Map<Object,String> map = langbuffer.get(keyName);
		Object key = null;
		// Every entry is scanned without stopping early, so if several keys hold the same label,
		// the last one visited is returned; the category must exist for keyName.
		for(Object k : map.keySet())
			if( map.get(k).equals(value))
				key = k;
		if( null == key ) {
			if( map.keySet().contains(UNDEFINED_KEY) && UNDEFINED_VALUE.equals(map.get(UNDEFINED_KEY)) )
				return UNDEFINED_KEY;
			else
				return null;
		}
		return key;
	}

	/**
	 * 根据参数类型keyName和key的值返回V（请求语言版本）
	 * @param keyName
	 * @param key
	 * @return
	 */
	public static String getValue(String lang, String keyName, Object key) {
		Map<String, Map<Object,String>> langMap = multiLangBuffer.get(lang);
		if(langMap==null) return null;
		Map<Object,String> map = langMap.get(keyName);
		if(map==null) {
			return null;
		}
		return getValue(map, key);
	}



	/**	 
	 * @param map the value of keyName lists
	 * @param key Object de key value
	 * @return String value; null if key is null, and the key itself
	 * 		  if the map has no value for it
	 */
	public static String getValue(Map<?, ?> map, Object key) {
		if(key == null) return null;

		final Object value;
		// Numeric keys are converted to int because createBean stores numeric keys as Integer, so
		// a Long 2 finds the Integer key 2; any other key is looked up by its toString.
		if( key instanceof Number){
			value = map.get(((Number) key).intValue());
		}else{
			value = map.get(key.toString());
		}
		if(value == null){
			// A missing entry returns the key's text; for example, key 7 with no label gives "7".
			return key.toString();
		}else{
			return value.toString();
		}
	}

	/**
	 * Builds the select statement for the view named by sys.custom.kvViewName (default V_WB_KEY).
	 * SEQ and LANGUAGE are selected only if the metadata lists them; otherwise the constants 1 and
	 * DEFAULT_LANG are used, giving for example "select KEY_ID,KEY_NAME,K,V,TYPE, 1 as SEQ,'zh-cn'
	 * as LANGUAGE from V_WB_KEY order by SEQ".
	 */
	private static String findSuitableSql(Connection conn) {
    		StringBuilder sb = new StringBuilder();
    		String viewName = Var.getString("sys.custom.kvViewName", "V_WB_KEY");
    		sb.append("select KEY_ID,KEY_NAME,K,V,TYPE");
    		try{
    			List<String> columns = new ArrayList<String>();
    			DatabaseMetaData metaData = conn.getMetaData();
    			String currDbUser = metaData.getUserName();
    			// The connection's user name is used as the schema pattern and the view name is
    			// passed as given; only the returned column names are upper-cased before they are
    			// compared.
    			ResultSet rs = metaData.getColumns(conn.getCatalog(), currDbUser, viewName, null);
    			while(rs.next()){
    				columns.add(rs.getString("COLUMN_NAME").toUpperCase());
    			}
    			rs.close();
    			boolean hasSeq = columns.contains("SEQ");
    			boolean hasLanguage = columns.contains("LANGUAGE");
    			if(hasSeq){
    				sb.append(", SEQ");
    			}else{
    				sb.append(", 1 as SEQ");
    			}
    			if(hasLanguage){
    				sb.append(", LANGUAGE");
    			}else{
    			    sb.append(",'").append(DEFAULT_LANG).append("' as LANGUAGE");
    			}				
    		}catch(SQLException e){
    			logger.error("read V_WB_KEY metadata error", e);
    			throw new RuntimeException(e);
    		}
    		sb.append(" from ").append(viewName).append(" order by SEQ");
    		return sb.toString();
    }
	/**
	 * 从request中获得需要的语言版本
	 *
	 * @param request
	 */
	public static String optLang(HttpServletRequest request){
		if(request == null){
			return DEFAULT_LANG;
		}

		String lang = Str.getLanguage(request);
		// A language that did not appear in the loaded data falls back to the default language.
		if(!supportLangSet.contains(lang)){
			return DEFAULT_LANG;
		}
		return lang;
	}

	/**
	 * 加载所有多语言的key-value缓存数据
	 * key为keyname，value为K-V值对的map
	 * 比如： buffer.get("HW_BANK_TYPE").get(1)，就是HW_BANK_TYPE数据项下，值为1的名称
	 */
	public synchronized static void load() {
		List<KeyValueBean> list = loadData();
		/* 结构：{语言: {KEY_NAME: {K: V}}}，同一K的多个V按顺序拼接 */
		Map<String, Map<String, Map<Object, String>>> ret = list.stream()
			.collect(
				Collectors.groupingBy(KeyValueBean::getLANGUAGE,
					Collectors.groupingBy(KeyValueBean::getKEY_NAME, ConcurrentHashMap::new,
						Collectors.groupingBy(KeyValueBean::getK, LinkedHashMap::new,
							Collectors.mapping(KeyValueBean::getV, Collectors.reducing("", (s1,s2)->s1+s2))
						)
					)
				)
		);

		multiLangBuffer = new ConcurrentHashMap<>(ret);

		//放入默认中
		KVBuffer.setBuffer(ret.get(DEFAULT_LANG));

		// The supported languages are exactly the languages present in the loaded rows.
		supportLangSet = ret.keySet();
	}

	/**
	 * 读取KV数据
	 * @return
	 */
	private static List<KeyValueBean> loadData(){
		List<KeyValueBean> list = new ArrayList<>();
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try{
			conn = DbUtil.getConnection();
			st = conn.createStatement();			   
			String sql = findSuitableSql(conn);
			rs = st.executeQuery(sql);
			KeyValueBean bean = null;
			while(rs.next()){
				bean = createBean(rs);
				list.add(bean);
			}
			return list;
		}catch(Exception e){
			logger.error("load key-value error", e);
			throw new RuntimeException(e);
		}finally{
			DbUtil.close(rs);
			DbUtil.close(st);
			DbUtil.close(conn);
		}
	}
	
	/**
	 * 创建每行数据的bean
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static KeyValueBean createBean(ResultSet rs) throws SQLException{
		KeyValueBean bean = new KeyValueBean();
		bean.setKEY_ID(rs.getString("KEY_ID"));
		bean.setKEY_NAME(rs.getString("KEY_NAME"));
		int type = rs.getInt("TYPE");
		String k = rs.getString("K");
		// TYPE 1 keeps K as a String, and any other type parses K as an Integer; a non-numeric K
		// with another type throws NumberFormatException, which makes loadData fail the whole
		// load.
		Object key = (type == 1)? k : Integer.parseInt(k);
		bean.setTYPE(type);
		bean.setK(key);
		bean.setV(rs.getString("V"));
		bean.setLANGUAGE(rs.getString("LANGUAGE"));
		bean.setSEQ(rs.getLong("SEQ"));
		return bean;
	}

	/**
	 * 增加类型（请求语言版本）
	 * @param lang
	 * @param keyName
	 * @param type
	 */
	public static void addKey(String lang, String keyName, String type) {
		if(StringUtils.isBlank(keyName)) {
			throw new IllegalArgumentException("keyName is blank");
		}
		Map<Object,String> item = new HashMap<Object,String>();
	    // A type of "1" gives the placeholder a String key "1"; any other value gives it the
	    // Integer key 1. In both cases the label is "value".
	    if (StringUtils.equals(type, "1")) {
	      item.put("1", "value");
	    } else {
	      item.put(1, "value");
	    }
		// The default language is matched here without regard to case, while the multiLangBuffer
		// lookup below is case-sensitive; lang must be a loaded language.
		if (StringUtils.equalsIgnoreCase(lang, KVMultilLang.DEFAULT_LANG)) {
			KVBuffer.putKey(keyName, item);
		}
		Map<String, Map<Object,String>> langBuffer = multiLangBuffer.get(lang);
		langBuffer.put(keyName, item);
	}

	/**
	 * 更新键名称（请求语言版本）
	 * @param lang
	 * @param oldKeyName
	 * @param newKeyName
	 */
	public static void updateKeyName(String lang, String oldKeyName, String newKeyName) {
		if (StringUtils.isBlank(oldKeyName) || StringUtils.isBlank(newKeyName)) {
			throw new IllegalArgumentException("oldKeyName=" + oldKeyName + ", newKeyName=" + newKeyName);
		}
		Map<String, Map<Object,String>> langBuffer = multiLangBuffer.get(lang);
		Map<Object,String> map = langBuffer.get(oldKeyName);
		// A missing or empty category is rejected; if newKeyName already exists, its category is
		// replaced by the one being moved.
		if (MapUtils.isNotEmpty(map)) {
			langBuffer.remove(oldKeyName);
			langBuffer.put(newKeyName, map);
			if (StringUtils.equalsIgnoreCase(lang, KVMultilLang.DEFAULT_LANG)) {
				KVBuffer.removeKey(oldKeyName);
				KVBuffer.putKey(newKeyName, map);
			}
		} else {
			logger.error("{} not exist", oldKeyName);
			throw new IllegalArgumentException(oldKeyName + "not exist");
		}
	}

	/**
	 * 删除指定key（请求语言版本）
	 * @param lang
	 * @param keyName
	 */
	public static void deleteKey(String lang, String keyName) {
		if (StringUtils.isBlank(keyName)) {
			throw new IllegalArgumentException("keyName is blank");
		}
		Map<String, Map<Object,String>> langBuffer = multiLangBuffer.get(lang);
		// Removing a name that is not present has no effect.
		langBuffer.remove(keyName);
		if (StringUtils.equalsIgnoreCase(lang, KVMultilLang.DEFAULT_LANG)) {
			KVBuffer.removeKey(keyName);
		}
	}

	/**
	 * 更新该类别的键值对（请求语言版本）
	 * @param lang 语言
	 * @param keyName 类别名称
	 * @param map 键值对信息，为<K,V>结构的map
	 */
	public static void save(String lang, String keyName, Map<Object,String> map) {
		if (StringUtils.isBlank(keyName)) {
			throw new IllegalArgumentException("keyName is blank");
		}
		Map<String, Map<Object,String>> langBuffer = multiLangBuffer.get(lang);
		// A null or empty map deletes the category; otherwise the given map instance replaces it,
		// and for the default language the same instance is also placed in KVBuffer.
		if (MapUtils.isEmpty(map)) {
			if (StringUtils.equalsIgnoreCase(lang, KVMultilLang.DEFAULT_LANG)) {
				KVBuffer.removeKey(keyName);
			}
			langBuffer.remove(keyName);
		} else {
			if (StringUtils.equalsIgnoreCase(lang, KVMultilLang.DEFAULT_LANG)) {
				KVBuffer.putKey(keyName, map);
			}
			langBuffer.put(keyName, map);
		}
	}

}
