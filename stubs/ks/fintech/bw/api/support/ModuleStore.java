// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.support;

import com.ks.fintech.bw.api.FunctionEObj;
import com.ks.fintech.bw.api.MenuEObj;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ks.fintech.bw.api.service.BasicServiceAware;
import ks.fintech.bw.api.service.CacheServiceAware;
import ks.fintech.bw.api.service.FunctionContentCacheAware;
import ks.fintech.bw.api.service.ResourceServiceAware;
import ks.fintech.bw.api.utils.CacheSynOperator;
import ks.fintech.bw.api.utils.RoleUtils;
import ks.fintech.framework.sql.DbUtils;
import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.SpringContextUtil;

import org.json.JSONObject;

/**
 * The module store, the one bean behind "bwBasicService", "sysCacheServcie" and
 * "contentCacheServcie", and a resource-permission bean. Menus are in BW_MENU, functions with
 * their content in BW_FUNCTION, resource rules in BW_RESOURCE_PERM, all through the bean
 * "sqlExecutor". Nothing is kept in memory, so every node sees every change at once.
 * <p>
 * A path starts with "modules" (the folder wb/modules) and goes down by menu names: "modules/a/b"
 * is menu b under top-level menu a, whose parent is RoleUtils._root.
 */
public class ModuleStore implements BasicServiceAware, CacheServiceAware, FunctionContentCacheAware,
		ResourceServiceAware {
	private static final String MODULES = "modules";
	private static final String MENU_SELECT = "SELECT MENU_ID,PARENT_ID,MENU_NAME,MENU_TITLE,MENU_ICON,MENU_STATUS,MENU_SEQ FROM BW_MENU";
	private static final String MENU_ORDER = " ORDER BY MENU_SEQ,MENU_ID";
	private static final String FUNC_SELECT = "SELECT FUNC_ID,MENU_ID,FUNC_PATH,SHORT_PATH,FUNC_NAME,FUNC_ICON,FUNC_STATUS,FUNC_SEQ,INFRAME,PAGE_LINK,QTIP,LOGIN_REQUIRED,PK_ID,LAST_UPDATE_TMS,LAST_UPDATE_USER FROM BW_FUNCTION";
	private static final String FUNC_ORDER = " ORDER BY FUNC_SEQ,FUNC_ID";

	/**
	 * The path with "/" as separator, without doubled, leading or trailing separators.
	 */
	public static String normalize(String path) {
		String result = path.replace('\\', '/');
		while (result.contains("//")) {
			result = result.replace("//", "/");
		}
		if (result.startsWith("/")) {
			result = result.substring(1);
		}
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	// ---- menus

	public MenuEObj getMenu(String path) {
		String[] names = normalize(path).split("/");
		if (names.length < 2 || !MODULES.equals(names[0])) {
			return null;
		}
		MenuEObj menu = null;
		Long parentId = RoleUtils._root;
		for (int i = 1; i < names.length; i++) {
			menu = getChildMenu(parentId, names[i]);
			if (menu == null) {
				return null;
			}
			parentId = menu.getMenuId();
		}
		return menu;
	}

	/**
	 * The menu named name under parentId; null when there is none.
	 */
	public MenuEObj getChildMenu(Long parentId, String name) {
		return toMenu(db().queryMap(MENU_SELECT + " WHERE PARENT_ID=? AND MENU_NAME=?", parentId, name));
	}

	public MenuEObj getMenuById(Long menuId) {
		return toMenu(db().queryMap(MENU_SELECT + " WHERE MENU_ID=?", menuId));
	}

	public Map<Long, MenuEObj> getMenuMap() {
		Map<Long, MenuEObj> map = new LinkedHashMap<Long, MenuEObj>();
		for (Map<String, Object> row : db().queryMapList(MENU_SELECT + MENU_ORDER)) {
			MenuEObj menu = toMenu(row);
			map.put(menu.getMenuId(), menu);
		}
		return map;
	}

	public List<MenuEObj> getChildMenus(Long menuId) {
		List<MenuEObj> list = new ArrayList<MenuEObj>();
		for (Map<String, Object> row : db().queryMapList(MENU_SELECT + " WHERE PARENT_ID=?" + MENU_ORDER, menuId)) {
			list.add(toMenu(row));
		}
		return list;
	}

	/**
	 * Inserts the menu when it has no id (and gives it one), else updates it.
	 */
	public void saveMenu(MenuEObj menu) {
		synchronized (ModuleStore.class) {
			if (menu.getMenuId() == null) {
				menu.setMenuId(nextId("MENU_ID", "BW_MENU"));
				db().update("INSERT INTO BW_MENU(MENU_ID,PARENT_ID,MENU_NAME,MENU_TITLE,MENU_ICON,MENU_STATUS,MENU_SEQ) VALUES(?,?,?,?,?,?,?)",
						menu.getMenuId(), menu.getParentId(), menu.getMenuName(), menu.getMenuTitle(), menu.getMenuIcon(),
						menu.getMenuStatus(), menu.getMenuSeq());
			} else {
				db().update("UPDATE BW_MENU SET PARENT_ID=?,MENU_NAME=?,MENU_TITLE=?,MENU_ICON=?,MENU_STATUS=?,MENU_SEQ=? WHERE MENU_ID=?",
						menu.getParentId(), menu.getMenuName(), menu.getMenuTitle(), menu.getMenuIcon(), menu.getMenuStatus(),
						menu.getMenuSeq(), menu.getMenuId());
			}
		}
	}

	// ---- functions

	public List<FunctionEObj> getMenuChildFunction(Long menuId) {
		List<FunctionEObj> list = new ArrayList<FunctionEObj>();
		for (Map<String, Object> row : db().queryMapList(FUNC_SELECT + " WHERE MENU_ID=?" + FUNC_ORDER, menuId)) {
			list.add(toFunction(row));
		}
		return list;
	}

	public FunctionEObj getFunctionByPath(String path) {
		return toFunction(db().queryMap(FUNC_SELECT + " WHERE FUNC_PATH=?", normalize(path)));
	}

	public Map<Long, FunctionEObj> getFuncMap() {
		Map<Long, FunctionEObj> map = new LinkedHashMap<Long, FunctionEObj>();
		for (Map<String, Object> row : db().queryMapList(FUNC_SELECT + FUNC_ORDER)) {
			FunctionEObj func = toFunction(row);
			map.put(func.getFuncId(), func);
		}
		return map;
	}

	public FunctionEObj getFunctionEObjByFunc(FunctionEObj func) {
		return getFunctionByPath(func.getFuncPath());
	}

	public void updateFunctionContent(FunctionEObj func) {
		db().update("UPDATE BW_FUNCTION SET FUNC_CONTENT=?,LAST_UPDATE_TMS=?,LAST_UPDATE_USER=? WHERE FUNC_ID=?",
				func.getFuncContent(), func.getLastUpdateTms(), func.getLastUpdateUser(), func.getFuncId());
	}

	@Deprecated
	public JSONObject getContent(Long funcId) {
		Map<String, Object> row = db().queryMap("SELECT FUNC_CONTENT FROM BW_FUNCTION WHERE FUNC_ID=?", funcId);
		if (row == null) {
			return null;
		}
		String content = toText(row.get("FUNC_CONTENT"));
		return content == null || content.trim().isEmpty() ? new JSONObject() : new JSONObject(content);
	}

	/**
	 * Inserts the function with its content when it has no id (and gives it one), else updates
	 * it.
	 */
	public void saveFunction(FunctionEObj func) {
		synchronized (ModuleStore.class) {
			if (func.getFuncId() == null) {
				func.setFuncId(nextId("FUNC_ID", "BW_FUNCTION"));
				db().update("INSERT INTO BW_FUNCTION(MENU_ID,FUNC_PATH,SHORT_PATH,FUNC_NAME,FUNC_ICON,FUNC_STATUS,FUNC_SEQ,INFRAME,PAGE_LINK,QTIP,LOGIN_REQUIRED,PK_ID,FUNC_CONTENT,LAST_UPDATE_TMS,LAST_UPDATE_USER,FUNC_ID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						functionValues(func));
			} else {
				db().update("UPDATE BW_FUNCTION SET MENU_ID=?,FUNC_PATH=?,SHORT_PATH=?,FUNC_NAME=?,FUNC_ICON=?,FUNC_STATUS=?,FUNC_SEQ=?,INFRAME=?,PAGE_LINK=?,QTIP=?,LOGIN_REQUIRED=?,PK_ID=?,FUNC_CONTENT=?,LAST_UPDATE_TMS=?,LAST_UPDATE_USER=? WHERE FUNC_ID=?",
						functionValues(func));
			}
		}
	}

	private static Object[] functionValues(FunctionEObj func) {
		return new Object[] { func.getMenuId(), func.getFuncPath(), func.getShortPath(), func.getFuncName(),
				func.getFuncIcon(), func.getFuncStatus(), func.getFuncSeq(), func.getInframe(), func.getPageLink(),
				func.getQtip(), func.getLoginRequired(), func.getPkId(), func.getFuncContent(), func.getLastUpdateTms(),
				func.getLastUpdateUser(), func.getFuncId() };
	}

	// ---- resource permissions: rows (ROLE_ID, RESOURCE_PATH, PERM_TYPE "W" or "B")

	public List<String> getWhiteResource(String userId, String userName, String[] roles) {
		return getResources("W", roles);
	}

	public List<String> getBlackResource(String userId, String userName, String[] roles) {
		return getResources("B", roles);
	}

	/**
	 * A black-listed item is denied and a white-listed one granted. Any other item is open unless
	 * some role has it on its white list: then it is kept for those roles.
	 */
	public boolean resourceCanAccess(List<String> whiteResource, List<String> blackResource, String itemPath,
			FunctionEObj function, List<String> roles) {
		if (blackResource != null && blackResource.contains(itemPath)) {
			return false;
		}
		if (whiteResource != null && whiteResource.contains(itemPath)) {
			return true;
		}
		return db().queryMap("SELECT RESOURCE_PATH FROM BW_RESOURCE_PERM WHERE PERM_TYPE='W' AND RESOURCE_PATH=?",
				itemPath) == null;
	}

	private List<String> getResources(String permType, String[] roles) {
		List<String> list = new ArrayList<String>();
		if (roles == null || roles.length == 0) {
			return list;
		}
		StringBuilder sql = new StringBuilder("SELECT DISTINCT RESOURCE_PATH FROM BW_RESOURCE_PERM WHERE PERM_TYPE=? AND ROLE_ID IN (");
		Object[] values = new Object[roles.length + 1];
		values[0] = permType;
		for (int i = 0; i < roles.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			values[i + 1] = roles[i];
		}
		sql.append(") ORDER BY RESOURCE_PATH");
		for (Map<String, Object> row : db().queryMapList(sql.toString(), values)) {
			list.add((String) row.get("RESOURCE_PATH"));
		}
		return list;
	}

	// ---- rows

	private static SqlExecutor db() {
		return (SqlExecutor) SpringContextUtil.getBean("sqlExecutor");
	}

	private static Long nextId(String column, String table) {
		Map<String, Object> row = db().queryMap("SELECT COALESCE(MAX(" + column + "),0)+1 AS NEXT_ID FROM " + table);
		return toLong(row.get("NEXT_ID"));
	}

	private static MenuEObj toMenu(Map<String, Object> row) {
		if (row == null) {
			return null;
		}
		MenuEObj menu = new MenuEObj();
		menu.setMenuId(toLong(row.get("MENU_ID")));
		menu.setParentId(toLong(row.get("PARENT_ID")));
		menu.setMenuName((String) row.get("MENU_NAME"));
		menu.setMenuTitle((String) row.get("MENU_TITLE"));
		menu.setMenuIcon((String) row.get("MENU_ICON"));
		menu.setMenuStatus((String) row.get("MENU_STATUS"));
		menu.setMenuSeq(toLong(row.get("MENU_SEQ")));
		return menu;
	}

	private static FunctionEObj toFunction(Map<String, Object> row) {
		if (row == null) {
			return null;
		}
		FunctionEObj func = new FunctionEObj();
		func.setFuncId(toLong(row.get("FUNC_ID")));
		func.setMenuId(toLong(row.get("MENU_ID")));
		func.setFuncPath((String) row.get("FUNC_PATH"));
		func.setShortPath((String) row.get("SHORT_PATH"));
		func.setFuncName((String) row.get("FUNC_NAME"));
		func.setFuncIcon((String) row.get("FUNC_ICON"));
		func.setFuncStatus((String) row.get("FUNC_STATUS"));
		func.setFuncSeq(toLong(row.get("FUNC_SEQ")));
		func.setInframe((String) row.get("INFRAME"));
		func.setPageLink((String) row.get("PAGE_LINK"));
		func.setQtip((String) row.get("QTIP"));
		func.setLoginRequired((String) row.get("LOGIN_REQUIRED"));
		func.setPkId((String) row.get("PK_ID"));
		func.setLastUpdateTms(CacheSynOperator.toTimestamp(row.get("LAST_UPDATE_TMS")));
		func.setLastUpdateUser((String) row.get("LAST_UPDATE_USER"));
		return func;
	}

	/**
	 * Boxed with Long.valueOf, so small ids such as RoleUtils._root are shared objects.
	 */
	private static Long toLong(Object value) {
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	private static String toText(Object value) {
		if (value instanceof Clob) {
			return DbUtils.getClobString((Clob) value);
		}
		return value == null ? null : value.toString();
	}
}
