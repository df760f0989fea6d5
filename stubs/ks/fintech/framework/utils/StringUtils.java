// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.utils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
