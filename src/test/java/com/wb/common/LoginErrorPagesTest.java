/*
 * Calls the browser-check and single-sign-on error pages on mock requests and checks that each
 * sends HTML with the given text escaped, such as IE<8> becoming IE&lt;8&gt;.
 */
package com.wb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The unsupported-browser and single-sign-on error pages. */
public class LoginErrorPagesTest {
	@Test
	void errorPagesAreSent() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		DetectionBrowser.getError(request, response, "IE<8>");
		assertEquals("text/html;charset=utf-8", response.getContentType());
		String page = response.getContentAsString();
		assertTrue(page.contains("不支持IE&lt;8&gt;登录") && page.contains("window.open('http://browser.cqttech.com/"), page);

		// The Chinese page text checked below depends on this language header.
		request.addHeader("Accept-Language", "zh-CN");
		// The session is held before the call so its invalidation can be checked on the same
		// object.
		MockHttpSession session = (MockHttpSession) request.getSession();
		response = new MockHttpServletResponse();
		SSOLoginError.getError(request, response, "<bob>");
		page = response.getContentAsString();
		assertTrue(page.contains(">用户 &lt;bob&gt; 单点登录失败</h1>") && page.contains("<a href='./'>以 &lt;bob&gt; 重新登录</a>"), page);
		assertTrue(session.isInvalid()); // the retry link logs the session out
	}
}
