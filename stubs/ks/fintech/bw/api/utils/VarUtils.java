// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.utils;

import com.wb.common.Var;

/**
 * Reads settings of var.json through com.wb.common.Var.
 */
public class VarUtils {
	private static final VarUtils instance = new VarUtils();

	public static VarUtils getInstance() {
		return instance;
	}

	/**
	 * The value of the setting as text; null when there is none.
	 */
	public String getString(String name) {
		return Var.getString(name);
	}
}
