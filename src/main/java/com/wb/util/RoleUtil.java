/*
 * Finds the user ids that hold a role, optionally narrowed to one branch. userList reads the
 * role's users from KS_USER_ROLE. For a non-empty branch, getDeptIdToUserId looks up each user's
 * department in WB_USER, and getDeptIdToBranchNo lists the branch's departments from WB_DEPT.
 * getUserIdList(Map, List, Set) then keeps the users whose department is in that list. Each query
 * method takes and closes its own connection and rethrows any database error as a RuntimeException
 * after logging it.
 */
package com.wb.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用户角色权限工具类
 */
public class RoleUtil {
	private static Log log = LogFactory.getLog(RoleUtil.class);
	
	public static Set<String> getUserIdList(HttpServletRequest request,HttpServletResponse response) throws IOException {
		// String.valueOf turns a missing request attribute into the text "null", so a request
		// without branchNo is still filtered by a branch named "null".
		String roleId = String.valueOf(request.getAttribute("roleId"));
		String branchNo = String.valueOf(request.getAttribute("branchNo"));
		
		Set<String> userIdList = new HashSet<String>();
		userList(roleId, branchNo, userIdList);

		return userIdList;
	}
	
	public static Set<String> getUserIdList(String roleId,String branchNo) {
		Set<String> userIdList = new HashSet<String>();
		userList(roleId, branchNo, userIdList);

		return userIdList;
	}

	/**
	 * Fills userIdList with the role's users and, when branchNo is non-empty, narrows them to
	 * users whose department belongs to that branch. branchNo must not be null. A database error
	 * is logged and thrown on to the caller.
	 */
	public static void userList(String roleId, String branchNo, Set<String> userIdList) {
		Map<String, String> deptIdToUserIdMap = null;
		List<String> deptIdToBranchNoList = null;
		
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT USER_ID FROM KS_USER_ROLE WHERE ROLE_ID=?";
			conn = DbUtil.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, roleId);
			rs = st.executeQuery();

			while (rs.next()) {
				userIdList.add(rs.getString(1));
			}
			
			if (!branchNo.isEmpty()) {
				deptIdToUserIdMap = new HashMap<String, String>();
				deptIdToBranchNoList = new ArrayList<String>();
				// Each helper calls DbUtil.getConnection again while this method's connection,
				// statement and result set are still held.
				getDeptIdToUserId(deptIdToUserIdMap, userIdList);
				getDeptIdToBranchNo(deptIdToBranchNoList, branchNo);
				// Filtering happens only if both lookups found something. If the users have no
				// department rows or the branch has no departments, all of the role's users are
				// returned.
				if (deptIdToUserIdMap.size() > 0 && deptIdToBranchNoList.size() > 0) {
					userIdList.clear();
					getUserIdList(deptIdToUserIdMap,deptIdToBranchNoList,userIdList);
				}
			}
		} catch(Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(st);
			DbUtil.close(conn);
		}
	}
	
	public static void getUserIdList(Map<String, String> deptIdToUserIdMap, List<String> deptIdToBranchNoList, Set<String> list) {
		for(String userId : deptIdToUserIdMap.keySet()) {
			for(String deptId : deptIdToBranchNoList) {
				// A user is kept when its department equals any of the branch's departments: with
				// {u1=d1, u2=d2} and [d1], only u1 is added, and the Set absorbs repeats.
				if(deptId.equals(deptIdToUserIdMap.get(userId))) {
					list.add(userId);
				}
			}
		}
	}
	
	public static void getDeptIdToUserId(Map<String, String> deptIdToUserIdMap, Set<String> userIdList) {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getConnection();
			if(userIdList != null) {
				for(String userId : userIdList) {
					// The previous user's result set and statement are closed before the next one
					// is prepared, so only one pair is open at a time on the shared connection.
					DbUtil.close(rs);
					DbUtil.close(st);
					st = conn.prepareStatement("SELECT DEPT_ID FROM WB_USER WHERE USER_ID=?");
					st.setString(1, userId);
					rs = st.executeQuery();
					
					while(rs.next()) {
						// If a user has several WB_USER rows, the last row's department wins. A
						// user with no row gets no entry and is therefore dropped by the filter.
						deptIdToUserIdMap.put(userId, rs.getString(1));
					}
				}
			}
		} catch(Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(st);
			DbUtil.close(conn);
		}
	}

	public static void getDeptIdToBranchNo(List<String> deptIdToBranchNoList, String branchNo) {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getConnection();
			st = conn.prepareStatement("SELECT DEPT_ID FROM WB_DEPT WHERE BRANCH_NO=?");
			st.setString(1, branchNo);
			rs = st.executeQuery();
			
			while(rs.next()) {
				deptIdToBranchNoList.add(rs.getString(1));
			}
		} catch(Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(st);
			DbUtil.close(conn);
		}
	}
}
