/*
 * Callback that WebVarOpt.load runs on each attached observer after variables change.
 */
package com.wb.tool;

import ks.fintech.framework.core.exception.KException;

public interface VarChangeObserver {
	
	void update() throws KException;

}
