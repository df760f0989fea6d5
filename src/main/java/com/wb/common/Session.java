package com.wb.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The user's session.
 */
public class Session {
	/**
	 * Logs the current user out by invalidating the session, which drops every sys.* attribute
	 * kept in it. Does nothing when the request has no session.
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}
}
