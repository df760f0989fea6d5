/*
 * Searches or replaces text across the content of every function held in the system cache, driven
 * by request parameters. dealXwl reads the search options from the request, compiles them into one
 * Pattern and passes it, with the session user, to replaceOrSearch. In search mode each function's
 * content is wrapped in a root object and handed to the given ScanXwl, which adds matches to rows.
 * In replace mode the matches in the content's string values are rewritten, and each function that
 * changed is saved and reported as a row. containXwl lets callers tell whether any requested file
 * pattern ends with .xwl.
 */
package com.wb.interact;

import com.ks.fintech.bw.api.FunctionEObj;
import com.wb.util.StringUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ks.fintech.bw.api.service.BasicServiceAware;
import ks.fintech.bw.api.service.CacheServiceAware;
import ks.fintech.bw.api.service.FunctionContentCacheAware;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.utils.DateUtils;
import ks.fintech.framework.utils.SpringContextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUtils {
	/**
	 * Returns true at the first pattern ending in .xwl; a null or empty array gives false.
	 * Example: {"*.js", "a.xwl"} gives true.
	 */
	public static boolean containXwl(String[] filePatterns) {
		if (filePatterns != null) {
			for (String pattern : filePatterns) {
				if (pattern.endsWith(".xwl")) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static void dealXwl(HttpServletRequest request, HttpServletResponse response, JSONArray rows, ScanXwl deal, String xwlBasePath) throws KException, JSONException, IOException {
		boolean whole = Boolean.parseBoolean(request.getParameter("whole"));
		String searchText = request.getParameter("search");
		boolean caseSensitive = Boolean.parseBoolean(request.getParameter("caseSensitive"));
		Pattern searchPattern = null;

		boolean regularExp = Boolean.parseBoolean(request.getParameter("regularExp"));
		String replace = request.getParameter("replace");

		// In regex mode the text is used as given. Whole-word wraps it in a non-capturing group
		// between \b anchors, so an alternation like a|b is bounded as a whole. Case-insensitivity
		// is set here as a compile flag.
		if (regularExp) {
			searchPattern = Pattern.compile(whole ? StringUtil.concat("\\b(?:", searchText, ")\\b") : searchText, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		} else {
			// Literal mode quotes the text with \Q...\E so that regex characters match themselves.
			// When the search is not case sensitive, the (?i) inline flag goes in front. Example:
			// text a.b, whole, not case sensitive gives (?i)\b\Qa.b\E\b.
			searchPattern = Pattern.compile(StringUtil.concat(caseSensitive ? "" : "(?i)", whole ? "\\b" : "", "\\Q", searchText, "\\E", whole ? "\\b" : ""));
		}
		boolean isReplace = Boolean.parseBoolean(request.getParameter("isReplace"));
		// The session's sys.username is recorded as the last-update user of replaced functions.
		replaceOrSearch(isReplace, replace, searchPattern, xwlBasePath, (String) request.getSession().getAttribute("sys.username"), deal, rows);
	}

	public static void replaceOrSearch(boolean isReplace, String replace, Pattern searchPattern, String xwlBasePath, String userId, ScanXwl deal, JSONArray rows) throws KException {
		FunctionContentCacheAware contentCache = (FunctionContentCacheAware) SpringContextUtil.getBean("contentCacheServcie");
		CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		for (Iterator<FunctionEObj> it = (Iterator<FunctionEObj>) cacheService.getFuncMap().values().iterator(); it.hasNext();) {
			FunctionEObj func = it.next();// 功能
			// Replace mode needs a non-null replace text; with isReplace set but replace null, the
			// function is only searched.
			if (isReplace && replace != null) {
				// This one timestamp goes both into the function and into the reported row.
				Timestamp ldt = DateUtils.getCurrentTimestamp();
				JSONObject object = contentCache.getContent(func.getFuncId());
				// The content is serialized before replaceValues changes object in place, so the
				// original text stays available for the comparison below.
				String content = object.toString();
				// Only the text values are replaced, as the search scans them; names and structure stay.
				String replacedText = replaceValues(object, searchPattern, Matcher.quoteReplacement(replace)).toString();
				// Only functions whose text actually changed are updated, stamped, reported and
				// saved.
				if (!content.equals(replacedText)) {
					func.setFuncContent(replacedText);
					func.setLastUpdateTms(ldt);
					func.setLastUpdateUser(userId);
					JSONObject row = new JSONObject();
					row.put("content", "替换：" + replacedText);
					row.put("path", xwlBasePath + "/" + func.getFuncPath());
					row.put("lastModified", func.getLastUpdateTms());
					rows.put(row);
					BasicServiceAware basicService = (BasicServiceAware) SpringContextUtil.getBean("bwBasicService");
					// The func object from the cache map was already given the new content above;
					// this call persists it.
					basicService.updateFunctionContent(func);
				}
			} else {
				JSONObject root = new JSONObject();
				// The cached content is parsed from its string form, so the scanner works on a
				// separate copy.
				JSONObject object = new JSONObject(String.valueOf(contentCache.getContent(func.getFuncId())));
				// Each function is presented to the scanner as the single child of a fresh root.
				root.put("children", new JSONArray().put(object));
				deal.scanXwl(root, xwlBasePath + "/" + func.getFuncPath(), searchPattern, rows, null);
			}
		}
	}

	/**
	 * Replaces the matches of pattern in every text value under node (a JSONObject or JSONArray),
	 * in place, and gives node; names and other values stay.
	 */
	private static Object replaceValues(Object node, Pattern pattern, String replacement) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			for (String key : object.keySet()) {
				object.put(key, replaceValues(object.get(key), pattern, replacement));
			}
		} else if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, replaceValues(array.get(i), pattern, replacement));
			}
		} else if (node instanceof String) {
			// Strings are the only leaves rewritten; numbers, booleans and nulls pass through
			// unchanged via the last line.
			return pattern.matcher((String) node).replaceAll(replacement);
		}
		return node;
	}
}
