// Stand-in for com.rw.filter, written from its callers (web.xml, WhitesUtil, WebVarOpt).
package com.rw.filter;

import com.wb.tool.WebVarConstant;

/**
 * Filter XssEscape: keeps the xwl white list (init-param xwlWhiteList).
 */
public class XssFilter extends WhitesFilter {

	protected String[][] settings() {
		return new String[][] { { WebVarConstant.XWL_WHITES, WebVarConstant.XSS_XWL_VAR } };
	}

	public void reloadXwlWhites() {
		update();
	}
}
