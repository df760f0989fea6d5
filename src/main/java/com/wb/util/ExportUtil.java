/*
 * Writes menus and functions from the system cache out as a directory tree under a given folder,
 * ready to be zipped. Each menu becomes a directory holding a folder.json that lists its children
 * in sequence order. Each function becomes a file named by its short path, holding JSON built from
 * the cached function and its content. zipModules picks the starting point: every root menu, one
 * menu, or one function. For one menu or one function, it first rebuilds the chain of parent
 * menus. mkMenu then recurses downward, and an optional date leaves out functions that fail
 * FileUtil.checkLastModified.
 */
package com.wb.util;

import com.ks.fintech.bw.api.FunctionEObj;
import com.ks.fintech.bw.api.MenuEObj;
import com.wb.common.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ks.fintech.bw.api.service.BasicServiceAware;
import ks.fintech.bw.api.service.CacheServiceAware;
import ks.fintech.bw.api.service.FunctionContentCacheAware;
import ks.fintech.bw.api.utils.RoleUtils;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportUtil {

	/**
	 * This bean is resolved once, when the class is first initialized, so the Spring context must
	 * already be up by then. The other beans are looked up on each call.
	 */
	private static BasicServiceAware basicService = (BasicServiceAware) SpringContextUtil.getBean("bwBasicService");
	/**
	 * This suffix is compared in lower case, so a path ending in ".XWL" is also treated as a
	 * function rather than a menu.
	 */
	private static String XWL = ".xwl";

	/**
	 * Exports a whole menu subtree when shortPath names a cached menu, and otherwise a single
	 * function. Neither case applies a date filter.
	 */
	public static void downloadModules(String floderPath, String shortPath) throws Exception {
		CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		MenuEObj mEobjRes = cacheService.getMenu(shortPath);
		if (mEobjRes != null) {
			mkMenu(mEobjRes, floderPath, mEobjRes.getMenuName(), null);
		} else {
			mkFunction(floderPath, shortPath, null);
		}
	}

	public static void zipModules(String floderPath, String shortPath, Date lastModified) throws Exception {
		CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		if ("modules".equals(shortPath)) {
			Map<Long, MenuEObj> menuMap = cacheService.getMenuMap();
			List<MenuEObj> menuList = new ArrayList<MenuEObj>();
			for (MenuEObj menuEObj : menuMap.values()) {
				// Only menus whose parent is the root id are started from here. Deeper menus are
				// reached through mkMenu's recursion.
				if (RoleUtils._root.equals(menuEObj.getParentId())) {
					menuList.add(menuEObj);
				}
			}
			for (MenuEObj menu : menuList) {
				if (menu != null) {
					mkMenu(menu, floderPath, menu.getMenuName(), lastModified);
				}
			}
		} else if (!shortPath.toLowerCase().endsWith(XWL.toLowerCase())) {
			// A menu path that is not in the cache writes nothing and raises no error.
			MenuEObj menuEobj = cacheService.getMenu(shortPath);
			String subPath = "";
			if (menuEobj != null) {
				subPath = mkParentMenu(menuEobj, floderPath);
				mkMenu(menuEobj, new StringBuilder(String.valueOf(floderPath)).append(subPath).toString(), menuEobj.getMenuName(), lastModified);
			}
		} else {
			// This keeps everything before the last slash; for example, "a/b/c.xwl" gives the
			// parent menu path "a/b".
			String xwlParent = shortPath.substring(0, shortPath.lastIndexOf("/", shortPath.lastIndexOf("/")));
			MenuEObj parentEobj = cacheService.getMenu(xwlParent);
			String subPath = "";
			if (parentEobj != null) {
				// The parent chain and the parent's own directory are created first, so the
				// function file lands at the same depth as it would in a full export.
				subPath = mkParentMenu(parentEobj, floderPath);
				FileUtil.createMkdirs(new StringBuilder(String.valueOf(floderPath)).append(subPath).append(File.separator).append(parentEobj.getMenuName()).toString());
				mkFolder(parentEobj, new StringBuilder(String.valueOf(floderPath)).append(subPath).append(File.separator).append(parentEobj.getMenuName()).toString());
			}
			// When the parent menu is not cached, the function file is written directly in the
			// export folder.
			mkFunction(new StringBuilder(String.valueOf(floderPath)).append(parentEobj == null ? "" : subPath + File.separator + parentEobj.getMenuName()).toString(), shortPath, lastModified);
		}
	}

	/**
	 * 将父级菜单写入Arraylist中
	 * 
	 * @param parentId 父级id
	 * @param pList 父级集合
	 * @throws KException
	 */
	public static void findParentMenu(Long parentId, List<MenuEObj> pList) throws KException {
		// Collects the ancestors starting from the nearest parent and working up to, but not
		// including, the root. For a chain root, A, B, and a menu under B, it adds B and then A.
		Long rootId = RoleUtils._root;
		if (!rootId.equals(parentId)) {
			CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
			MenuEObj menu = cacheService.getMenuById(parentId);
			pList.add(menu);
			if (menu.getParentId() != rootId) {
				findParentMenu(menu.getParentId(), pList);
			}
		}
	}

	private static String mkParentMenu(MenuEObj menuEobj, String floderPath) throws Exception {
		// The ancestors come back nearest first, so the loop walks them backwards to build the
		// path from the top. With ancestors [B, A] it creates "/A" and then "/A/B", each with a
		// folder.json, and returns "/A/B".
		List<MenuEObj> pList = new ArrayList<MenuEObj>();
		findParentMenu(menuEobj.getParentId(), pList);
		StringBuilder subPath = new StringBuilder();
		if (pList.size() > 0) {
			for (int i = pList.size() - 1; i >= 0; i--) {
				subPath.append("/");
				subPath.append(pList.get(i).getMenuName());
				FileUtil.createMkdirs(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(subPath.toString()).toString());
				mkFolder(pList.get(i), new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(subPath.toString()).toString());
			}
		}
		return subPath.toString();
	}

	/**
	 * The path argument is the directory name for this menu and is joined onto floderPath.
	 * Submenus and functions are written inside that directory.
	 */
	private static void mkMenu(MenuEObj mEobjRes, String floderPath, String path, Date lastModified) throws Exception {
		CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		List<MenuEObj> subMenuList = cacheService.getChildMenus(mEobjRes.getMenuId());
		List<FunctionEObj> sunFunctionList = cacheService.getMenuChildFunction(mEobjRes.getMenuId());
		// The date only decides whether a leaf menu gets a directory. A menu that has submenus
		// always gets one, so its subtree has a place to go.
		if (lastModified != null && (subMenuList == null || subMenuList.size() <= 0)) {
			Boolean flag = null;
			// The loop stops at the first function that passes the date check. If none passes, the
			// leaf menu gets no directory, and mkFunction will write none of its functions either.
			if (sunFunctionList != null && sunFunctionList.size() > 0) {
				for (FunctionEObj functionEObj : sunFunctionList) {
					flag = FileUtil.checkLastModified(lastModified, functionEObj.getLastUpdateTms());
					if (flag) {
						break;
					}
				}
				if (flag) {
					FileUtil.createMkdirs(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
					mkFolder(mEobjRes, new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
				}
			} else {
				FileUtil.createMkdirs(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
				mkFolder(mEobjRes, new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
			}
		} else {
			FileUtil.createMkdirs(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
			mkFolder(mEobjRes, new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString());
		}
		if (subMenuList != null && subMenuList.size() > 0) {
			for (MenuEObj sub : subMenuList) {
				mkMenu(sub, new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString(), sub.getMenuName(), lastModified);
			}
		}
		// Each function is written into this menu's directory, and mkFunction applies the date
		// check to it again.
		if (sunFunctionList != null && sunFunctionList.size() > 0) {
			for (FunctionEObj sub : sunFunctionList) {
				mkFunction(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(path).toString(), sub.getFuncPath(), lastModified);
			}
		}
	}

	/**
	 * Writes folder.json for one menu into floderPath, which must already exist.
	 */
	private static void mkFolder(MenuEObj mEobjRes, String floderPath) throws Exception {
		CacheServiceAware cacheService = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		// cteate json config
		File file = new File(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append("folder.json").toString());
		List<MenuEObj> childMenus = cacheService.getChildMenus(mEobjRes.getMenuId());
		List<FunctionEObj> childFunction = cacheService.getMenuChildFunction(mEobjRes.getMenuId());
		// json content
		JSONObject content = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// A menu is marked hidden unless its status is exactly "1".
		content.put("hidden", !"1".equals(mEobjRes.getMenuStatus()));
		content.put("title", mEobjRes.getMenuTitle());
		content.put("iconCls", mEobjRes.getMenuIcon());
		// Child menus are keyed by name and functions by short path. If a key is repeated, the
		// later entry's sequence wins and the key is listed only once.
		Map<String, Long> map = new HashMap<String, Long>(16);
		for (MenuEObj menuEObj : childMenus) {
			map.put(menuEObj.getMenuName(), menuEObj.getMenuSeq());
		}
		for (FunctionEObj functionEObj : childFunction) {
			map.put(functionEObj.getShortPath(), functionEObj.getFuncSeq());
		}
		// The index array lists child names in ascending sequence order. It is what
		// getChildFileNameList reads back on import.
		sortByValueAscending(map, jsonArray);
		content.put("index", jsonArray);
		FileUtils.writeStringToFile(file, content.toString(), "UTF-8");
	}

	/**
	 * 按map值升序排序，将排序后的键写入jsonArray
	 * 
	 * @param map
	 * @param jsonArray
	 */
	public static <K, V extends Comparable<? super V>> void sortByValueAscending(Map<K, V> map, JSONArray jsonArray) {
		// The entries are copied into a list and stably sorted by value. Entries with equal values
		// keep the map's iteration order, which a HashMap does not fix.
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {

			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {

				return o1.getValue().compareTo(o2.getValue());
			}
		});
		for (Map.Entry<K, V> entry : list) {
			jsonArray.put(entry.getKey());
		}
	}

	/**
	 * Finds the function by its full path. When it passes the date check, or no date is given, it
	 * writes a file named by the function's short path into floderPath.
	 */
	private static void mkFunction(String floderPath, String path, Date lastModified) throws Exception {
		FunctionEObj funceobj = new FunctionEObj();
		funceobj.setFuncPath(path);
		FunctionEObj tempFunction = basicService.getFunctionEObjByFunc(funceobj);

		if (tempFunction != null) {
			if (lastModified == null || FileUtil.checkLastModified(lastModified, tempFunction.getLastUpdateTms())) {
				// cteate file config
				File file = new File(new StringBuilder(String.valueOf(floderPath)).append(File.separator).append(tempFunction.getShortPath()).toString());
				JSONObject jsonContent = getFileCacheXwl(path);
				FileUtil.writeString(file, jsonContent.toString());
			}
		} else {
			// A path with no stored function aborts the whole export rather than being skipped.
			throw new KException("导出文件错误", "库中未找到此文件的存在！！");
		}

	}

	/**
	 * 从缓存中获取xwl文件json对象
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getFileCacheXwl(String path) throws Exception {
		// Builds a function file's JSON from the cache. It takes the metadata from the function
		// record and the body from the content cache, keyed by function id.
		JSONObject content = new JSONObject();
		path = Path.getRelativePath(path);
		// 缓存服务
		CacheServiceAware cs = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		FunctionContentCacheAware contentCache = (FunctionContentCacheAware) SpringContextUtil.getBean("contentCacheServcie");
		JSONArray tempResult = new JSONArray();
		// 获取function
		FunctionEObj function = cs.getFunctionByPath(path);
		content.put("pkId", function.getPkId());
		// A function is hidden only when its status is exactly "0", unlike menus, which are hidden
		// unless the status is "1".
		content.put("hidden", "0".equals(function.getFuncStatus()));
		@SuppressWarnings("deprecation")
		JSONObject dbContent = contentCache.getContent(function.getFuncId());
		// The stored content becomes the single element of the children array.
		tempResult.put(0, dbContent);
		content.put("children", tempResult);
		JSONObject EmptyRoles = new JSONObject();
		// Roles are always written as an empty object, so exported files carry no role
		// assignments.
		content.put("roles", EmptyRoles);
		content.put("iconCls", function.getFuncIcon());
		content.put("title", function.getFuncName());
		content.put("inframe", "1".equals(function.getInframe()));
		content.put("pageLink", "".equals(function.getPageLink()) ? "" : function.getPageLink());
		content.put("qtip", "".equals(function.getQtip()) ? "" : function.getQtip());

		return content;
	}

	/**
	 * Returns the last non-empty segment of a slash-separated path. StringUtils.split drops empty
	 * tokens, so "a/b/c.xwl/" gives "c.xwl".
	 */
	public static String getXwlName(String xwlPath) {
		String[] names = StringUtils.split(xwlPath, "/");
		return names[names.length - 1];
	}
}
