// Stand-in for com.rw.filter, written from its callers (web.xml, WhitesUtil, WebVarOpt).
package com.rw.filter;

import com.wb.tool.WebVarConstant;

/**
 * Filter antiSqlInjectionfilter: keeps the public URIs, request, xwl, keyword and trade-code
 * white lists.
 */
public class AntiSqlInjectionfilter extends WhitesFilter {

	protected String[][] settings() {
		return new String[][] { { WebVarConstant.SQL_PUBURI, WebVarConstant.SQL_PUBURI_VAR },
				{ "reqWhites", WebVarConstant.SQL_REQ_VAR },
				{ WebVarConstant.XWL_WHITES, WebVarConstant.SQL_XWL_VAR },
				{ "keywordWhiteList", WebVarConstant.SQL_KW_VAR },
				{ "transCodeWhiteList", WebVarConstant.SQL_TRANS_VAR } };
	}

	public void reloadSqlWhites() {
		update();
	}
}
