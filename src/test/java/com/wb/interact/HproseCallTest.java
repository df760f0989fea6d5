package com.wb.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Needs the Hprose stand-in of bin/servers.sh.
 */
public class HproseCallTest {
	@Test
	void eachCallSendsItsOwnAnswer() throws Exception {
		for (String param : new String[] { "a=1", "b=2" }) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setParameter("host", "tcp://127.0.0.1:4321");
			request.setParameter("srvname", "acct");
			request.setParameter("funcno", "101");
			request.setParameter("param", param);
			MockHttpServletResponse response = new MockHttpServletResponse();
			HproseCall.callExtFunc(request, response);
			assertEquals("acct.101(" + param + ")", response.getContentAsString());
		}
	}

	@Test
	void anotherHostIsRefused() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("host", "tcp://localhost:4321"); // the stand-in, by a name not in sys.hprose.allowedHosts
		request.setParameter("srvname", "acct");
		request.setParameter("funcno", "101");
		assertThrows(IllegalArgumentException.class, () -> HproseCall.callExtFunc(request, new MockHttpServletResponse()));
	}
}
