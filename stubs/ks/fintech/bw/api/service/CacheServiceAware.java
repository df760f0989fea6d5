// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.service;

import com.ks.fintech.bw.api.FunctionEObj;
import com.ks.fintech.bw.api.MenuEObj;

import java.util.List;
import java.util.Map;

/**
 * Menus and functions of the module store (bean "sysCacheServcie"). Paths are those of the store,
 * e.g. "modules/a" for a menu and "modules/a/b.xwl" for a function. Lists and maps are ordered by
 * seq.
 */
public interface CacheServiceAware {

	/**
	 * The menu of the folder path; null when there is none.
	 */
	MenuEObj getMenu(String path);

	MenuEObj getMenuById(Long menuId);

	/**
	 * Every menu by its id.
	 */
	Map<Long, MenuEObj> getMenuMap();

	List<MenuEObj> getChildMenus(Long menuId);

	List<FunctionEObj> getMenuChildFunction(Long menuId);

	/**
	 * The function of the path; null when there is none.
	 */
	FunctionEObj getFunctionByPath(String path);

	/**
	 * Every function by its id, without content.
	 */
	Map<Long, FunctionEObj> getFuncMap();
}
