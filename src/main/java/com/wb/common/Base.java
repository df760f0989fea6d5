package com.wb.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ks.fintech.framework.utils.PathUtil;

import org.json.JSONObject;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.wb.interact.Controls;
import com.wb.interact.ResourceManager;
import com.wb.tool.WebVarOpt;
import com.wb.util.MonitorDbUtils;
import com.wb.util.ReleaseDbConnUtils;
import com.wb.util.SysUtil;
import com.wb.util.WbUtil;
import com.wb.util.WebUtil;

/**
 * The start of the application, a filter on every request. init loads the settings and starts
 * the background work; doFilter runs modules: "/m?xwl=path" (or "/main?xwl=path") runs the
 * module path.xwl under modulePath, and a URL shortcut of UrlBuffer runs the module it maps to.
 * Other requests go down the chain.
 */
public class Base implements Filter {
	private static final Logger log = LoggerFactory.getLogger(Base.class);
	/**
	 * The webapp root folder.
	 */
	public static File path = new File(PathUtil.getWebContent());
	/**
	 * The folder holding the modules (.xwl files and their folder.json), wb/modules under path.
	 */
	public static File modulePath = new File(path, "wb/modules");
	/**
	 * The scheduler of the quartz.properties jobs.
	 */
	private Scheduler scheduler;

	public void init(FilterConfig config) throws ServletException {
		String root = config.getServletContext().getRealPath("/");
		if (root != null) {
			path = new File(root);
			modulePath = new File(path, "wb/modules");
			ResourceManager.basePath = new File(path, "wb/system/resources");
		}
		SysConfigOperator.checkTableExist();
		Var.refreshCache();
		UrlBuffer.refreshCache();
		Controls.refreshCache();
		KVBuffer.load();
		DataPermBuffer.load();
		if (SysConfigOperator.getDataSource() == 1) {
			// the seeding below writes the config, which checks against the sync time
			SysConfigDbOperator.initSynData();
		}
		WebVarOpt.webInfo2VarConfig();
		// startSyn waits until the config source is known, then polls in database mode.
		new Thread(SysConfigDbSyn::startSyn, "SysConfigDbSyn").start();
		MonitorDbUtils.monitorDatSource();
		ReleaseDbConnUtils.runCleanConn();
		try (InputStream in = Base.class.getResourceAsStream("/quartz.properties")) {
			Properties props = new Properties();
			props.load(in);
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		} catch (IOException | SchedulerException e) {
			throw new ServletException("Quartz scheduler not started", e);
		}
		log.info("Started in {} ({} mode)", path, SysConfigOperator.getDataSource() == 1 ? "database" : "file");
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		request.setAttribute("sys.response", response);
		try {
			String xwl = getModule(request);
			if (xwl == null) {
				chain.doFilter(request, response);
			} else {
				runModule(xwl, request, response);
			}
		} finally {
			WebUtil.closeObjects(request);
		}
	}

	/**
	 * The module the request runs, or null when it runs none.
	 */
	private static String getModule(HttpServletRequest request) {
		String url = request.getServletPath();
		if ("/m".equals(url) || "/main".equals(url)) {
			return request.getParameter("xwl");
		}
		return UrlBuffer.get(url);
	}

	/**
	 * Runs the module when the user may: 404 when it does not exist, 401 before login, 403
	 * after, 500 with the error's message when it fails.
	 */
	private static void runModule(String xwl, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			File file = new File(modulePath, xwl.endsWith(".xwl") ? xwl : xwl + ".xwl");
			if (!file.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, xwl);
			} else if (!WbUtil.canAccess(request, xwl)) {
				HttpSession session = request.getSession(false);
				boolean loggedIn = session != null && session.getAttribute("sys.user") != null;
				response.sendError(loggedIn ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				WbUtil.run(xwl, getParams(request), request, false);
			}
		} catch (Exception e) {
			log.error("Module " + xwl + " failed", e);
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				WebUtil.send(response, SysUtil.getRootError(e));
			}
		}
	}

	/**
	 * The request parameters (first values) to give the module as request attributes; xwl and
	 * sys.* names are left out, as sys.* values belong to the server.
	 */
	private static JSONObject getParams(HttpServletRequest request) {
		JSONObject params = new JSONObject();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String name = entry.getKey();
			if (!"xwl".equals(name) && !name.startsWith("sys.") && entry.getValue().length > 0) {
				params.put(name, entry.getValue()[0]);
			}
		}
		return params;
	}

	public void destroy() {
		try {
			if (scheduler != null) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			log.error("Quartz shutdown", e);
		}
	}
}
