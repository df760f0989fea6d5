/*
 * Holds shared names for syncing web filter whitelist settings between web.xml and the var config.
 * The constants cover the web.xml path, the three filter names, the XML element names and the
 * dotted variable paths of each filter's whitelist parameters. Each dotted path is SYS_VAR,
 * FILTER_VARGROUP, a filter name and a parameter name joined with dots. paramMap gives a
 * description for each filter and parameter pair.
 */
package com.wb.tool;

import com.wb.common.SysConfigOperator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebVarConstant {
	
	public static final String WEB_FILE_PATH = "WEB-INF" + File.separator + "web.xml";
	/**
	 * Resolved once when the class loads; if SysConfigOperator throws here, class initialization
	 * fails and every later use of this class fails too.
	 */
	public static final String VAR_FILE_PATH = SysConfigOperator.getSysConfigFilePath("var");
	public static final String XSS_FILTER  = "XssEscape";
	public static final String ANTISQL_FILTER = "antiSqlInjectionfilter";
	public static final String CSRF_FILTER = "csrffilter";
	
	public static final String FILTER_VARGROUP = "whitesFilters";
	public static final String SYS_VAR = "sys";
	public static final String CONFIG_TYPE = "var";
	
	/**
	 * The dotted paths below share the prefix sys.whitesFilters, which matches the group WebVarOpt
	 * writes with Var.add under SYS_VAR and FILTER_VARGROUP.
	 */
	public static final String XSS_XWL_VAR = "sys.whitesFilters.XssEscape.xwlWhites";
	
	public static final String SQL_PUBURI_VAR = "sys.whitesFilters.antiSqlInjectionfilter.puburi";
	public static final String SQL_XWL_VAR = "sys.whitesFilters.antiSqlInjectionfilter.xwlWhiteCollect";
	public static final String SQL_KW_VAR = "sys.whitesFilters.antiSqlInjectionfilter.keywordWhiteList";
	public static final String SQL_REQ_VAR = "sys.whitesFilters.antiSqlInjectionfilter.reqWhites";
	public static final String SQL_TRANS_VAR = "sys.whitesFilters.antiSqlInjectionfilter.transCodeWhiteList";
	
	public static final String CSRF_PUBURIS_VAR = "sys.whitesFilters.csrffilter.puburis";
	public static final String CSRF_REFER_VAR = "sys.whitesFilters.csrffilter.referreWhiteList";
	public static final String CSRF_XWL_VAR = "sys.whitesFilters.csrffilter.xwlWhiteList";
	public static final String CSRF_IS_BLANK_VAR = "sys.whitesFilters.csrffilter.isAllowBank";
	
	/**
	 * Each filter has a class name and, below, a reload method name, in the same order as the
	 * filter constants.
	 */
	public static final String XSS_CLASS_NAME = "com.rw.filter.XssFilter";
	public static final String SQL_CLASS_NAME = "com.rw.filter.AntiSqlInjectionfilter";
	public static final String CSRF_CLASS_NAME = "com.rw.filter.CsrfFilter";
	
	public static final String XSS_RELOAD_METHOD = "reloadXwlWhites";
	public static final String SQL_RELOAD_METHOD = "reloadSqlWhites";
	public static final String CSRF_RELOAD_METHOD = "reloadCsrfWhites";
	
	
	/**
	 * Lists the three filter names in XSS, SQL, CSRF order; each entry matches a middle segment of
	 * the dotted variable paths above.
	 */
	public static final String[] FILTERS = {
		XSS_FILTER,
		ANTISQL_FILTER,
		CSRF_FILTER
	};
	
	public static final String PARAM_TYPE_K = "type";
	public static final String PARAM_TYPE_V = "string";
	/**
	 * Joins a filter name and a parameter name into a paramMap key, for example
	 * XssEscape-xwlWhites.
	 */
	public static final String JOINT_MARK = "-";
	
	/**
	 * Element names of a filter block in web.xml: filter, filter-name, and the init-param entries
	 * with their param-name and param-value.
	 */
	public static final String FILTER_NODE_NAME = "filter";
	public static final String FILTER_NAME_NODE_NAME = "filter-name";
	public static final String INIT_NODE_NAME = "init-param";
	public static final String PARAM_NAME_NODE_NAME = "param-name";
	public static final String PARAM_VALUE_NODE_NAME = "param-value";
	
	/**
	 * The XSS and CSRF xwl parameters have different names (xwlWhites and xwlWhiteList), so each
	 * filter's keys must use its own constant.
	 */
	public static final String XWL_WHITES = "xwlWhiteList";
	public static final String XSS_XWL = "xwlWhites";
	public static final String SQL_XWL = "xwlWhiteCollect";
	public static final String SQL_PUBURI = "puburi";
	public static final String CSRF_PUBURIS = "puburis";
	
	/**
	 * Filled once by the static block below, keyed by filter name, dash, parameter name. Each
	 * value describes the parameter, and most say the list is comma separated.
	 */
	public static final Map<String, String> paramMap = new HashMap<String, String>();
	
	
	static {
		paramMap.put(XSS_FILTER + JOINT_MARK + XSS_XWL, "防XSS攻击-xwl白名单列表，以逗号分隔");
		paramMap.put(ANTISQL_FILTER + JOINT_MARK + SQL_PUBURI, "防sql注入-通用资源白名单，以逗号分隔");
		paramMap.put(ANTISQL_FILTER + JOINT_MARK + "reqWhites", "防sql注入-请求白名单列表，以逗号分隔");
		paramMap.put(ANTISQL_FILTER + JOINT_MARK + SQL_XWL, "防sql注入-xwl白名单列表，以逗号分隔");
		paramMap.put(ANTISQL_FILTER + JOINT_MARK + "keywordWhiteList", "防sql注入-关键字白名单列表，以逗号分隔");
		paramMap.put(ANTISQL_FILTER + JOINT_MARK + "transCodeWhiteList", "防sql注入-交易白名单列表，以逗号分隔");
		paramMap.put(CSRF_FILTER + JOINT_MARK + CSRF_PUBURIS, "防CSRF攻击-通用资源白名单，以逗号分隔");
		paramMap.put(CSRF_FILTER + JOINT_MARK + "referreWhiteList", "防CSRF攻击-referer白名单列表 ,以逗号分隔");
		paramMap.put(CSRF_FILTER + JOINT_MARK + XWL_WHITES, "防CSRF攻击-xwl白名单列表 ,以逗号分隔");
		// For isAllowBank, the description says a value of 0 allows an empty referer.
		paramMap.put(CSRF_FILTER + JOINT_MARK + "isAllowBank", "防CSRF攻击-0：允许referer为空");
	}

}
