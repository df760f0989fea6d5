// Stand-in for the maker's bw library (com.ks.fintech.bw.support), written from its callers.
package com.ks.fintech.bw.support;

import com.ks.fintech.bw.api.FunctionEObj;
import com.ks.fintech.bw.api.MenuEObj;

import java.util.List;
import java.util.UUID;

import ks.fintech.bw.api.support.ModuleStore;
import ks.fintech.bw.api.utils.RoleUtils;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.utils.DateUtils;
import ks.fintech.framework.utils.SpringContextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the entries of an imported module package into the module store (bean
 * "bwBasicService"). Paths are like "modules/a/b.xwl"; childList is the index of the folder.json
 * read for the entry and gives an entry's place among its siblings.
 */
public class PermUtil {

	/**
	 * Makes sure the menu of the folder path exists, with the missing menus above it. A menu named
	 * in childList takes its place there as seq.
	 */
	public static void menuPerm(String path, String sysUser, List<String> childList) throws KException {
		ensureMenu(store(), ModuleStore.normalize(path), childList);
	}

	/**
	 * Stores one file of the package. A folder.json sets its folder's menu title, icon and hidden
	 * flag. Any other file is a module (.xwl JSON): it becomes the function of the path, with the
	 * module's root node as content. An existing function is replaced only when overwritten is
	 * true.
	 */
	public static void syncPerm(String path, String content, String sysUser, List<String> childList,
			boolean overwritten) throws KException {
		ModuleStore store = store();
		String funcPath = ModuleStore.normalize(path);
		int pos = funcPath.lastIndexOf('/');
		String name = funcPath.substring(pos + 1);
		String folder = pos == -1 ? "" : funcPath.substring(0, pos);
		JSONObject json;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			throw new KException("Module import error", funcPath + " is not a JSON file.");
		}
		if ("folder.json".equals(name)) {
			MenuEObj menu = ensureMenu(store, folder, null);
			if (menu != null) {
				menu.setMenuTitle(json.optString("title", menu.getMenuName()));
				menu.setMenuIcon(json.optString("iconCls", null));
				menu.setMenuStatus(json.optBoolean("hidden") ? "0" : "1");
				store.saveMenu(menu);
			}
			return;
		}
		FunctionEObj func = store.getFunctionByPath(funcPath);
		if (func != null && !overwritten) {
			return;
		}
		MenuEObj menu = ensureMenu(store, folder, null);
		if (func == null) {
			func = new FunctionEObj();
			func.setFuncSeq(seqOf(name, childList, null));
		} else {
			func.setFuncSeq(seqOf(name, childList, func.getFuncSeq()));
		}
		JSONArray children = json.optJSONArray("children");
		JSONObject root = children == null ? null : children.optJSONObject(0);
		JSONObject configs = root == null ? null : root.optJSONObject("configs");
		String pkId = json.optString("pkId", "");
		func.setMenuId(menu == null ? RoleUtils._root : menu.getMenuId());
		func.setFuncPath(funcPath);
		func.setShortPath(name);
		func.setFuncName(json.optString("title", name));
		func.setFuncIcon(json.optString("iconCls", null));
		func.setFuncStatus(json.optBoolean("hidden") ? "0" : "1");
		func.setInframe(json.optBoolean("inframe") ? "1" : "0");
		func.setPageLink(json.optString("pageLink", ""));
		func.setQtip(json.optString("qtip", ""));
		func.setLoginRequired(configs != null && "false".equals(String.valueOf(configs.opt("loginRequired"))) ? "0" : "1");
		func.setPkId(pkId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : pkId);
		func.setFuncContent(root == null ? "{}" : root.toString());
		func.setLastUpdateTms(DateUtils.getCurrentTimestamp());
		func.setLastUpdateUser(sysUser);
		store.saveFunction(func);
	}

	/**
	 * The menu of the folder path ("modules/a/b"), created with the missing menus above it; null
	 * for "modules" itself. The last menu takes its seq from childList when named there.
	 */
	private static MenuEObj ensureMenu(ModuleStore store, String folder, List<String> childList)
			throws KException {
		String[] names = folder.split("/");
		if (!"modules".equals(names[0])) {
			throw new KException("Module import error", folder + " is not under the modules folder.");
		}
		MenuEObj menu = null;
		Long parentId = RoleUtils._root;
		for (int i = 1; i < names.length; i++) {
			boolean last = i == names.length - 1;
			menu = store.getChildMenu(parentId, names[i]);
			if (menu == null) {
				menu = new MenuEObj();
				menu.setParentId(parentId);
				menu.setMenuName(names[i]);
				menu.setMenuTitle(names[i]);
				menu.setMenuStatus("1");
				menu.setMenuSeq(seqOf(names[i], last ? childList : null, null));
				store.saveMenu(menu);
			} else if (last && childList != null && childList.contains(names[i])) {
				menu.setMenuSeq(seqOf(names[i], childList, null));
				store.saveMenu(menu);
			}
			parentId = menu.getMenuId();
		}
		return menu;
	}

	/**
	 * The place of name in childList; else the current seq, or the end of the list for a new
	 * entry.
	 */
	private static Long seqOf(String name, List<String> childList, Long current) {
		int index = childList == null ? -1 : childList.indexOf(name);
		if (index >= 0) {
			return Long.valueOf(index);
		}
		if (current != null) {
			return current;
		}
		return Long.valueOf(childList == null ? 0 : childList.size());
	}

	private static ModuleStore store() {
		return (ModuleStore) SpringContextUtil.getBean("bwBasicService");
	}
}
