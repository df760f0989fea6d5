/*
 * Reads filter settings from a web.xml file and shapes them for configuration handling.
 * getDocument parses the file with external entities and DTD loading turned off. getWhiteFilters
 * keeps the filter elements named in WebVarConstant.FILTERS, and getInitParamMap turns each one's
 * init-param pairs into a map, renaming some parameters per filter. getFilterInfoMap gathers these
 * maps by filter name, and the result feeds getFilterKeySet and getPerFilterJson.
 */
package com.wb.util;

import com.wb.common.Var;
import com.wb.tool.WebVarConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * 读取 web.xml 中指定 filter 的白名单等配置参数
 * @className	： WhitesUtil
 */
public class WhitesUtil {

	private static Log log = LogFactory.getLog(WhitesUtil.class);
	
	public static List<String> getWhiteList(String whites, String regex) {
		List<String> whilteList = new ArrayList<String>();
		if(!StringUtil.isEmpty(whites)) {
			// split drops trailing empty pieces, so whites "," yields an empty array and the empty
			// ArrayList is kept, while "a,b" with regex "," gives [a, b] as a fixed-size list.
			String[] whiteArray = whites.split(regex);
			if(whiteArray.length>0) {
				whilteList = Arrays.asList(whiteArray);
			}
		}
		return whilteList;
	}
	
	/**
	 * 获取拦截器对应的key集合，最终生成--前缀.拦截器.参数名
	 * @param prefix
	 * @param filterInfoMap
	 * @return
	 */
	public static Set<String> getFilterKeySet(String prefix, Map<String, Map<String, String>> filterInfoMap) {
		// Stays null when filterInfoMap is null. Otherwise prefix "p", filter "XssEscape" and
		// parameter "xwlWhites" give the name "p.XssEscape.xwlWhites".
		Set<String> desSet = null;
		if(filterInfoMap!=null) {
			desSet = new HashSet<String>();
			Set<String> keySet = filterInfoMap.keySet();
			for (String key : keySet) {
				Map<String, String> secMap = filterInfoMap.get(key);
				if(secMap!=null) {
					Set<String> secMapkeySet = secMap.keySet();
					for (String secMapkey : secMapkeySet) {
						desSet.add(prefix+"."+key+"."+secMapkey);
					}
				}
			}
			return desSet;
		}
		return desSet;
	}
	
	/**
	 * 判断所有的配置是否都存在对应的变量
	 * @param filterSet
	 * @return
	 */
	public static boolean isExistFilterKey(Set<String> filterSet) {
		// An empty set returns true, and the loop stops at the first name that Var.nameIsExist
		// does not know.
		for (String key : filterSet) {
			if(!Var.nameIsExist(key)) {
				return false;
			}
		}
		return true;
	}

	public static JSONObject getPerFilterJson(String filterName, Map<String, String> paramMap) {
		JSONObject perFilter = new JSONObject();
		for (Map.Entry<String, String> en : paramMap.entrySet()) {
			String key = en.getKey();
			String value = en.getValue();
			// Descriptions are looked up by "filterName-paramName", and parameters without a
			// description are left out of the JSON.
			String describe = getParamDescribe(filterName+"-"+key);
			if(!StringUtil.isEmpty(describe)) {
				// 如果配置项有描述，则放入配置项列表
				putChildJsonArray(perFilter, key, value, describe);
			}
		}
		
		return perFilter;
	}
	
	private static String getParamDescribe(String param) {
		return WebVarConstant.paramMap.get(param);
	}

	private static void putChildJsonArray(JSONObject pJson, String key, String value, String describe) {
		JSONArray childJsonArray = new JSONArray();
		JSONObject type = new JSONObject();
		childJsonArray.put(0,value); // 该项配置的值
		childJsonArray.put(1,describe); // 该项配置的描述
		// org.json's put returns the same object, so each key maps to [value, describe,
		// {"type":"string"}].
		childJsonArray.put(2,type.put("type", "string")); // 该项配置的字符串类型
		pJson.put(key, childJsonArray);
	}

	/**
	 * 以 filter 节点为单位，获取白名单配置，组装 filter 对应的 配置，key-value 为组装数据的格式
	 * @param webFilePath
	 * @return
	 */
	public static Map<String, Map<String, String>> getFilterInfoMap(String webFilePath) {
		Map<String, Map<String, String>> filterMap = null;
		// Null when the file is missing, unreadable or has no wanted filters. Filters without
		// init-param entries are skipped, and a repeated filter-name keeps the later element's
		// map.
		List<Element> list = getWhiteFilters(webFilePath);
		if(list!=null && list.size()>0) {
			filterMap = new HashMap<String, Map<String, String>>();
			for (Element element : list) {
				String filterText = element.element("filter-name").getTextTrim();
				Map<String, String> perFilterParamMap = getInitParamMap(element, filterText);
				if(!perFilterParamMap.isEmpty()) {
					filterMap.put(filterText, perFilterParamMap);
				}
			}
			return filterMap;
		}
		return filterMap;
	}
	
	/**
	 * @description 获取 param-name  param-value 值配置项
	 * @param parent
	 * @param filterName
	 * @return
	 */
	public static Map<String, String> getInitParamMap(Element parent, String filterName) {
		Map<String, String> paramMap = new HashMap<String, String>();
		Iterator<Element> it = getIterator(parent, "init-param");
		while(it!=null && it.hasNext()) {
			Element e = it.next();
			String paramName = e.elementText("param-name");
			// xwlWhiteList becomes xwlWhites in XssEscape and xwlWhiteCollect in
			// antiSqlInjectionfilter, and puburi becomes puburis in csrffilter. Other names pass
			// unchanged, and a repeated name keeps its last value.
			if("xwlWhiteList".equals(paramName)) {
				if("XssEscape".equals(filterName)) {
					paramName = "xwlWhites";
				} else if("antiSqlInjectionfilter".equals(filterName)) {
					paramName = "xwlWhiteCollect";
				}
			} else if("puburi".equals(paramName)){
				if("csrffilter".equals(filterName)) {
					paramName = "puburis";
				}
			}
			String paramValue = e.elementText("param-value");
			paramMap.put(paramName, paramValue);
		}
		return paramMap;
	}

	/**
	 * 获取 filter-name 节点为指定值得节点信息
	 * @param filePath
	 * @return
	 */
	private static List<Element> getWhiteFilters(String filePath) {
		Document doc = getDocument(filePath);
		if(doc==null) {
			return null;
		}
		List<Element> list = new ArrayList<Element>(); 
		List<String> desFilters = Arrays.asList(WebVarConstant.FILTERS);
		Element root = doc.getRootElement();
		Iterator<Element> it = getIterator(root, "filter");
		while(it!=null && it.hasNext()) {
			Element e = it.next();
			String elementText = e.elementText("filter-name");
			if(desFilters.contains(elementText)) {
				list.add(e);
			}
		}
		return list;
	}
	
	private static Iterator<Element>  getIterator(Element parent, String nodeName) {
		if(parent==null) {
			return null;
		}
		// Callers test the returned iterator for null, which only a null parent produces.
		return parent.elements(nodeName).iterator();
	}
	
	private static Document getDocument(String xmlFile) {
		File file = new File(xmlFile);
		if(!file.exists()) {
			return null;
		}
		SAXReader reader = new SAXReader();
		// Turning these features off stops the parser from fetching files or URLs named in the
		// document. If the parser rejects a feature, the error is logged and parsing goes ahead.
		reader.setEncoding("UTF-8");
		// 禁止解析外部实体和外部 DTD
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.error("", e);
		}
		Document doc = null;
		try {
			// A parse failure is logged and yields null, which getWhiteFilters passes on as a null
			// list.
			doc = reader.read(file);
		} catch (DocumentException e) {
			log.error("文件"+xmlFile+"读取错误",e);
		}
		return doc;
	} 
	
}
