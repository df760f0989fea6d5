/*
 * A request-aware facade over KVMultilLang. Each overload that takes a request resolves the
 * language with optLang, which falls back to the default language for a null request or an
 * unsupported language; each overload without a request uses the default language directly. The
 * static buffer holds the default-language categories: KVMultilLang.load replaces it through
 * setBuffer, and the KVMultilLang edit methods keep it in step through putKey and removeKey.
 */
package com.wb.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * KV
 */
public class KVBuffer{
	/**
	 * Maps category name to the key-to-label map for the default language; it is null until load
	 * has run.
	 */
	public static ConcurrentHashMap<String,Map<Object,String>> buffer;//KV
		
	/**
	 * 根据请求获得多语言的各个key-value缓存数据
	 * key为keyname，value为K-V值对的map
	 * 比如： buffer.get("HW_BANK_TYPE").get(1)，就是HW_BANK_TYPE数据项下，值为1的名称
	 */
	public static Map<String,Map<Object,String>> getLangBuffer(HttpServletRequest request){
		// Returns a copy of the top-level map for the resolved language, but the inner key-value
		// maps are shared with the cache.
		String lang = KVMultilLang.optLang(request);
		return KVMultilLang.getLangBuffer(lang);
	}
	
	/**
	 * 根据请求的语言，获得KV列表（json格式）
	 * @param keyName 类型名称
	 */
	public static String getList(HttpServletRequest request, String keyName){
		String lang = KVMultilLang.optLang(request);
		return KVMultilLang.getList(lang, keyName);
	}
	
	/**
	 * 获得默认语言的KV列表（json格式）
	 * @param keyName
	 * @return
	 */
	public static String getList(String keyName){
		// A null request makes optLang choose the default language.
		return getList(null, keyName);
	}
	
	/**
	 * 加载所有多语言的key-value缓存数据
	 * key为keyname，value为K-V值对的map
	 * 比如： buffer.get("HW_BANK_TYPE").get(1)，就是HW_BANK_TYPE数据项下，值为1的名称
	 */
	public synchronized static void load(){
		// Rebuilds every language from the database, and through setBuffer it also replaces this
		// class's buffer.
		KVMultilLang.load();
	}
	
	/**
	 * 按继转义字符来解析
	 */
	public static String getValue(Map<?, ?> map, HttpServletRequest request, Object key){
		String value =  KVMultilLang.getValue(map, key);
		// A value beginning with "@Str." refers to a localized string: the text after the
		// five-character prefix is formatted for the request, so "@Str.save" becomes
		// Str.format(request, "save").
		if( value.startsWith("@Str.") ){
			return Str.format(request, value.substring(5));
		}
		return value;
	}
	
	public static String getValue(Map<?, ?> map, Object key) {
		return KVMultilLang.getValue(map, key);
	}

	/**
	 * 根据参数类型keyName和key的值返回V（请求语言版本）
	 * @param keyName
	 * @param key
	 * @return
	 */
	public static Object getValue(HttpServletRequest request, String keyName, Object key) {
		String lang = KVMultilLang.optLang(request);
		// Returns null when the category does not exist; a key with no entry in the category comes
		// back as its own text.
		return KVMultilLang.getValue(lang, keyName, key);
	}
	
	/**
	 * 根据参数类型keyName和key的值返回V（默认语言版本）
	 * @param keyName
	 * @param key
	 * @return
	 */
	public static String getValue(String keyName, Object key) {
		// Example: getValue("HW_BANK_TYPE", 1) looks up integer key 1 in the default language; if
		// there is no entry for it, the result is "1".
		return KVMultilLang.getValue(KVMultilLang.DEFAULT_LANG, keyName, key);
	}
	
	/**
	 * 根据参数类型keyName和value的值返回key（请求语言版本）
	 * @param keyName
	 * @param value
	 * @return
	 */
	public static Object getKey(HttpServletRequest request, String keyName, String value) {
		String lang = KVMultilLang.optLang(request);
		// This is a reverse lookup by label; when several keys share the label, the last one found
		// while iterating the map wins.
		return KVMultilLang.getKey(lang, keyName, value);
	}
	
	/**
	 * 根据参数类型keyName和value的值返回key（默认语言版本）
	 * @param keyName
	 * @param value
	 * @return
	 */
	public static Object getKey(String keyName, String value) {
		return KVMultilLang.getKey(KVMultilLang.DEFAULT_LANG, keyName, value);
	}
	
	/**
	 * 增加类型（请求语言版本）
	 * @param keyName
	 * @param type
	 */
	public static void addKey(HttpServletRequest request, String keyName, String type) {
		String lang = KVMultilLang.optLang(request);
		// Creates a one-entry placeholder category, replacing any existing category with the same
		// name.
		KVMultilLang.addKey(lang, keyName, type);
	}
	
	/**
	 * 增加类型（默认语言版本）
	 * @param keyName
	 * @param type
	 */
	public static void addKey(String keyName, String type) {
		KVMultilLang.addKey(KVMultilLang.DEFAULT_LANG, keyName, type);
	}

	/**
	 * 修改类型名称（请求语言版本）
	 * @param oldKeyName
	 * @param newKeyName
	 */
	public static void updateKeyName(HttpServletRequest request, String oldKeyName, String newKeyName) {
		String lang = KVMultilLang.optLang(request);
		KVMultilLang.updateKeyName(lang, oldKeyName, newKeyName);
	}
	
	/**
	 * 修改类型名称（默认语言版本）
	 * @param oldKeyName
	 * @param newKeyName
	 */
	public static void updateKeyName(String oldKeyName, String newKeyName) {
		KVMultilLang.updateKeyName(KVMultilLang.DEFAULT_LANG, oldKeyName, newKeyName);
	}
	

	/**
	 * 删除指定key（请求语言版本）
	 * @param keyName
	 */
	public static void deleteKey(HttpServletRequest request, String keyName) {
		String lang = KVMultilLang.optLang(request);
		KVMultilLang.deleteKey(lang, keyName);
	}
	

	/**
	 * 删除指定key（默认语言版本）
	 * @param keyName
	 */
	public static void deleteKey(String keyName) {
		KVMultilLang.deleteKey(KVMultilLang.DEFAULT_LANG, keyName);
	}
	
	/**
	 * 更新该类别的键值对（请求语言版本）
	 * @param keyName 类别名称
	 * @param map 键值对信息，为<K,V>结构的map
	 */
	public static void save(HttpServletRequest request, String keyName, Map<Object, String> map) {
		String lang = KVMultilLang.optLang(request);
		// A null or empty map deletes the category instead of storing it.
		KVMultilLang.save(lang, keyName, map);
	}
	
	/**
	 * 更新该类别的键值对（默认语言版本）
	 * @param keyName 类别名称
	 * @param map 键值对信息，为<K,V>结构的map
	 */
	public static void save(String keyName, Map<Object, String> map) {
		KVMultilLang.save(KVMultilLang.DEFAULT_LANG, keyName, map);	
	}
	
	public static void setBuffer(Map<String, Map<Object, String>> newBuffer) {
		// Copies the top-level map into a new ConcurrentHashMap and swaps the reference; newBuffer
		// must not be null, because the copy constructor rejects null.
		KVBuffer.buffer = new ConcurrentHashMap<String, Map<Object,String>>(newBuffer);
	}
	
	public static void putKey(String keyName, Map<Object,String> map) {
		// Stores the given map instance without copying it, so later changes to that map are
		// visible in both this buffer and KVMultilLang's cache.
		KVBuffer.buffer.put(keyName, map);
	}
	
	public static void removeKey(String keyName) {
		KVBuffer.buffer.remove(keyName);
	}
}
