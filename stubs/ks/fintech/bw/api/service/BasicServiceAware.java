// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.service;

import com.ks.fintech.bw.api.FunctionEObj;

/**
 * Reads and writes functions of the module store (bean "bwBasicService").
 */
public interface BasicServiceAware {

	/**
	 * The stored function whose path is func's funcPath; null when there is none.
	 */
	FunctionEObj getFunctionEObjByFunc(FunctionEObj func);

	/**
	 * Writes func's content, lastUpdateTms and lastUpdateUser to the function with its funcId.
	 */
	void updateFunctionContent(FunctionEObj func);
}
