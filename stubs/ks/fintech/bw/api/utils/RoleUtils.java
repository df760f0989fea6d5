// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.utils;

/**
 * Constants of the module store.
 */
public class RoleUtils {
	/**
	 * The parent id of top-level menus: the folder wb/modules itself, which has no row. It is a
	 * small value, so boxed copies are the same object and callers may compare them with ==.
	 */
	public static final Long _root = 0L;

	/**
	 * The marker in a full module path after which the store's path starts: "/app/wb/modules/a.xwl"
	 * gives "modules/a.xwl".
	 */
	public static final String xwl_public_path = "/wb/";
}
