// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.service;

import org.json.JSONObject;

/**
 * Contents of functions (bean "contentCacheServcie").
 */
public interface FunctionContentCacheAware {

	/**
	 * The function's content, the module's root node; null when there is no such function. One
	 * caller suppresses a deprecation warning here, so it is marked deprecated.
	 */
	@Deprecated
	JSONObject getContent(Long funcId);
}
