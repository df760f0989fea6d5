/*
 * Copies HTTP proxy settings from the servlet context init parameters into Axis properties when
 * the web application starts, so that Axis web service calls made later go through that proxy.
 */
package com.wb.common;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.axis.AxisProperties;

public class AxisProxyListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent arg0) {
		
	}
	
	/**
	 * 在系统启动时,设置axis属性
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		String proxyHost = servletContextEvent.getServletContext().getInitParameter("proxyHost");
		String proxyPort = servletContextEvent.getServletContext().getInitParameter("proxyPort");
		String nonProxyHosts = servletContextEvent.getServletContext().getInitParameter("nonProxyHosts");
		// Host and port are applied only as a pair: if either one is missing or empty, nothing is
		// set, and the non-proxy host list is ignored as well.
		if( proxyHost!=null && ! "".equals(proxyHost) ){
			if( proxyPort!=null && ! "".equals(proxyPort) ){
				AxisProperties.setProperty("http.proxyHost", proxyHost);
				AxisProperties.setProperty("http.proxyPort", proxyPort);
				if( nonProxyHosts!=null && ! "".equals(nonProxyHosts) ){
					AxisProperties.setProperty("http.nonProxyHosts", nonProxyHosts);
				}
			}
		}
	}
}
