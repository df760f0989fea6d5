// Stand-in for com.rw.filter, written from its callers (web.xml, WhitesUtil, WebVarOpt).
package com.rw.filter;

import com.wb.common.Var;
import com.wb.tool.VarChangeObserver;
import com.wb.tool.WebVarOpt;
import com.wb.util.WhitesUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A white-list filter of web.xml. It passes every request on and keeps its comma-separated white
 * lists: first from its init-params, then, attached to WebVarOpt, from their vars under
 * sys.whitesFilters each time the vars are loaded.
 */
public abstract class WhitesFilter implements Filter, VarChangeObserver {
	/**
	 * The lists by var name.
	 */
	private volatile Map<String, List<String>> whites = Collections.emptyMap();

	/**
	 * Pairs of init-param name and var name (the var's last part may differ from the param name,
	 * as WhitesUtil renames some).
	 */
	protected abstract String[][] settings();

	public void init(FilterConfig config) throws ServletException {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (String[] setting : settings()) {
			map.put(setting[1], split(config.getInitParameter(setting[0])));
		}
		whites = map;
		WebVarOpt.attach(this);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		chain.doFilter(request, response);
	}

	public void destroy() {
	}

	/**
	 * Re-reads each list from its var; a list whose var does not exist is kept.
	 */
	public void update() {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>(whites);
		for (String[] setting : settings()) {
			if (Var.nameIsExist(setting[1])) {
				map.put(setting[1], split(Var.getString(setting[1])));
			}
		}
		whites = map;
	}

	private static List<String> split(String value) {
		return WhitesUtil.getWhiteList(value == null ? null : value.trim(), "\\s*,\\s*");
	}
}
