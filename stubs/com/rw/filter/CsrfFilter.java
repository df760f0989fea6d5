// Stand-in for com.rw.filter, written from its callers (web.xml, WhitesUtil, WebVarOpt).
package com.rw.filter;

import com.wb.tool.WebVarConstant;

/**
 * Filter csrffilter: keeps the public URIs, referer and xwl white lists, and isAllowBank ("0"
 * allows an empty referer) as a one-item list.
 */
public class CsrfFilter extends WhitesFilter {

	protected String[][] settings() {
		return new String[][] { { "puburi", WebVarConstant.CSRF_PUBURIS_VAR },
				{ "referreWhiteList", WebVarConstant.CSRF_REFER_VAR },
				{ WebVarConstant.XWL_WHITES, WebVarConstant.CSRF_XWL_VAR },
				{ "isAllowBank", WebVarConstant.CSRF_IS_BLANK_VAR } };
	}

	public void reloadCsrfWhites() {
		update();
	}
}
