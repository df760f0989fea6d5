package com.wb.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ks.fintech.framework.core.exception.KException;
import ks.fintech.user.eobj.UserEObj;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.wb.util.DbUtil;
import com.wb.util.StringUtil;
import com.wb.util.WebUtil;

/**
 * The user's session.
 */
public class Session {
	private static final Logger log = LoggerFactory.getLogger(Session.class);

	/**
	 * Logs the user in from the parameters username and password (AES256 cipher text, as the
	 * login page sends it). The user is read from WB_USER and checked by JZBLoginUtils.jzbDeal
	 * (password or LDAP). On success the session gets sys.user (user id), sys.username,
	 * sys.dispname and sys.roles (String[] of KS_USER_ROLE), the login mode and the resource
	 * permissions, and {"success": true, "value": {userId, username, dispname, roles}} is sent. A
	 * refused login sends status 401 and {"success": false, "value": reason}.
	 */
	public static void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		String[] dispname = new String[1];
		UserEObj user = StringUtil.isEmpty(username) ? null : loadUser(username.trim(), dispname);
		try {
			if (user == null || password == null) {
				throw new KException("userLoginError");
			}
			JZBLoginUtils.jzbDeal(password, user);
		} catch (KException | IllegalArgumentException e) {
			// IllegalArgumentException: a password that is no AES256 cipher text, or an LDAP refusal.
			log.warn("Login refused for {}: {}", username, e.getMessage());
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			WebUtil.send(response, e instanceof KException ? e.getMessage() : "userLoginError", false);
			return;
		}
		String[] roles = loadRoles(user.getUserId());
		HttpSession session = request.getSession(true);
		session.setAttribute("sys.user", user.getUserId());
		session.setAttribute("sys.username", user.getUserName());
		session.setAttribute("sys.dispname", dispname[0]);
		session.setAttribute("sys.roles", roles);
		LoginMode.setLoginMode(session, false, Var.ldapLogin && !"admin".equals(user.getUserName()));
		ResourceUtils.setResourcePers(session, user.getUserId(), user.getUserName());
		JSONObject value = new JSONObject();
		value.put("userId", user.getUserId());
		value.put("username", user.getUserName());
		value.put("dispname", dispname[0]);
		value.put("roles", new JSONArray(roles));
		WebUtil.send(response, value, true);
	}

	/**
	 * The user of WB_USER with the name, or null; dispname[0] gets its display name. A NULL
	 * password is read as "", which no password matches.
	 */
	private static UserEObj loadUser(String username, String[] dispname) throws Exception {
		String sql = "SELECT USER_ID, USER_NAME, DISPLAY_NAME, PASSWORD, STATUS FROM WB_USER WHERE USER_NAME=?";
		try (Connection conn = DbUtil.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, username);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				UserEObj user = new UserEObj();
				user.setUserId(rs.getString("USER_ID"));
				user.setUserName(rs.getString("USER_NAME"));
				String password = rs.getString("PASSWORD");
				user.setPassword(password == null ? "" : password);
				user.setStatus(rs.getInt("STATUS"));
				dispname[0] = rs.getString("DISPLAY_NAME");
				return user;
			}
		}
	}

	/**
	 * The role ids of the user in KS_USER_ROLE.
	 */
	private static String[] loadRoles(String userId) throws Exception {
		List<String> roles = new ArrayList<String>();
		try (Connection conn = DbUtil.getConnection();
				PreparedStatement st = conn.prepareStatement("SELECT ROLE_ID FROM KS_USER_ROLE WHERE USER_ID=?")) {
			st.setString(1, userId);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					roles.add(rs.getString(1));
				}
			}
		}
		return roles.toArray(new String[0]);
	}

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
