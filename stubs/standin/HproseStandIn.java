// Stand-in for the outside Hprose server that HproseCall.callExtFunc calls: hprose-java's own TCP
// server publishing CallExtFunc. Started by bin/servers.sh.
package standin;

import hprose.server.HproseTcpServer;

/**
 * Serves CallExtFunc(srvname, funcno, param) on tcp://127.0.0.1:PORT (first argument, default
 * 4321) until the process ends.
 */
public class HproseStandIn {

	/**
	 * The answer is made from the arguments: "srvname.funcno(param)".
	 */
	public static String CallExtFunc(String srvname, String funcno, String param) {
		return srvname + "." + funcno + "(" + param + ")";
	}

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "4321";
		HproseTcpServer server = new HproseTcpServer("tcp://127.0.0.1:" + port);
		server.add("CallExtFunc", HproseStandIn.class);
		server.start();
		System.out.println("Hprose stand-in listening on tcp://127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
