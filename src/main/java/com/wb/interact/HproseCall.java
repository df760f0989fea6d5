package com.wb.interact;

import com.wb.common.Var;
import com.wb.util.WebUtil;

import hprose.client.HproseTcpClient;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HproseCall {

	private static final Logger logger = LoggerFactory.getLogger(HproseCall.class);
	public static void callExtFunc(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String host = request.getParameter("host");
		String srvname = request.getParameter("srvname");
		String funcno = request.getParameter("funcno");
	    String param = StringUtils.defaultIfBlank(request.getParameter("param"),"");
	    logger.info("host:{},srvname:{},funcno:{},param:{}", host, srvname, funcno, param);
	    // Only the servers of var.json sys.hprose.allowedHosts (comma-separated); a config row
	    // seeded before that name existed allows the stand-in's.
	    if (!Arrays.asList(Var.getString("sys.hprose.allowedHosts", "tcp://127.0.0.1:4321").trim().split("\\s*,\\s*")).contains(host)) {
	    	throw new IllegalArgumentException("Host \"" + host + "\" is not in sys.hprose.allowedHosts.");
	    }
	    HproseTcpClient client = new HproseTcpClient(host);
	    // Full duplex: in half duplex, hprose-java 2.0.38 loses a request whose new connection opens
	    // before the request is queued, and the call waits out its timeout.
	    client.setFullDuplex(true);
		Object res;
		try {
			res = client.invoke("CallExtFunc", new Object[] { srvname, funcno, param });
		} catch (Throwable e) {
			throw new Exception(e);
		} finally {
			client.close();
		}
		logger.info("callResult:{}", res);
		WebUtil.send(response, res);
	  }
}
