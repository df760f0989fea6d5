/*
 * Looks up route parts (status '1', assignment type '1') assigned to the users of a set of
 * departments, and reassigns a route from one user id to another. The lookup opens one connection
 * and runs two parameterized queries in sequence: department ids to user ids, then user ids to
 * route rows. For each query, getInSqlExp builds an "in" list with one placeholder per value, and
 * the values are bound in that same order. The reassignment runs one update in a manual
 * transaction. Both entry points read their inputs from request parameters and close their own
 * connection.
 */
package com.wb.workflow;

import com.wb.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class FlowPatch
{
  private static final Logger log = LoggerFactory.getLogger(FlowPatch.class);

  /**
   * Throws only when deptIds is missing or empty. Any failure inside the lookup is logged and
   * turned into an empty list, so callers can't tell an error from having no matches.
   */
  public static List<Map<String, Object>> getDeptUserSchedules(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String deptIds = request.getParameter("deptIds");
    if (!(StringUtils.isEmpty(deptIds))) {
      Connection conn = null;
      String[] deptArr;
      String inSqlExp;
      try {
        conn = DbUtil.getConnection();
        // For example, "10,20" gives ["10","20"] and the expression "(?,?)". Values are not
        // trimmed, so "10, 20" would bind " 20".
        deptArr = deptIds.split(",");
        inSqlExp = getInSqlExp(deptArr);
        String[] userIds = getUserIds(conn, inSqlExp, deptArr);

        // If the departments have no users, userIds is empty and getInSqlExp returns null.
        // getSchedules then returns an empty list without querying.
        inSqlExp = getInSqlExp(userIds);
        return getSchedules(conn, inSqlExp, userIds);
      }
      catch (Exception e) {
        log.error("根据部门deptIds：" + deptIds + "获取部门用户的待办集合有误", e);
        List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>();
        return emptyList;
      }
      finally
      {
        // Runs on both the normal return and the error path.
        DbUtil.close(conn);
      }

    }

    // Reached only when deptIds is absent or empty, since the branch above always returns.
    throw new Exception("参数deptIds不能为空!");
  }

  /**
   * Returns one map per row, keyed by column label in select order. userIds must be in the same
   * order as the placeholders in inSqlExp.
   */
  private static List<Map<String, Object>> getSchedules(Connection conn, String inSqlExp, String[] userIds)
    throws SQLException
  {
    if (inSqlExp == null) {
      return new ArrayList<Map<String, Object>>(16);
    }
    List<Map<String, Object>> schedules = new ArrayList<Map<String, Object>>();
    String sql = new StringBuilder().append("select b.routeid,b.recdate,b.node,b.flow,b.flowid,b.lastuser,a.user_id from wb_route_part_type_user a left join wb_route_part b on a.routeid = b.routeid where a.type = '1' and b.status = '1' and a.user_id in ").append(inSqlExp).toString();
    PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = null;
    try {
      for (int i = 0; i < userIds.length; i++) {
        // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
        pstmt.setString(i + 1, userIds[i]);
      }
      rs = pstmt.executeQuery();
      String[] columnLabels = getColumnLabels(rs);
      while (rs.next()) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String columnLabel : columnLabels) {
          map.put(columnLabel, rs.getObject(columnLabel));
        }
        schedules.add(map);
      }
    } finally {
      DbUtil.close(rs);
      DbUtil.close(pstmt);
    }
    return schedules;
  }

  /**
   * Reads labels from the result metadata, whose columns are numbered from 1, so any column
   * aliases become the map keys.
   */
  private static String[] getColumnLabels(ResultSet rs)
    throws SQLException
  {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    String[] columns = new String[columnCount];
    for (int i = 1; i <= columnCount; ++i) {
      columns[(i - 1)] = metaData.getColumnLabel(i);
    }
    return columns;
  }

  private static String[] getUserIds(Connection conn, String inSqlExp, String[] deptArr)
    throws SQLException
  {
    // Null means there were no department ids, so no query is run.
    if (inSqlExp == null) {
      return new String[0];
    }
    List<String> userIdList = new ArrayList<String>();
    String sql = new StringBuilder().append("select user_id from wolf.wb_user where dept_id in ").append(inSqlExp).toString();
    PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = null;
    try {
      for (int i = 0; i < deptArr.length; i++) {
        pstmt.setString(i + 1, deptArr[i]);
      }
      rs = pstmt.executeQuery();
      while (rs.next()) {
        Object userId = rs.getObject(1);
        // A null user_id becomes "", which still takes a placeholder in the next query.
        userIdList.add((userId == null) ? "" : userId.toString());
      }
    } finally {
      DbUtil.close(rs);
      DbUtil.close(pstmt);
    }
    String[] userIds = new String[userIdList.size()];
    userIdList.toArray(userIds);

    return userIds;
  }

  // Builds an "in" list with one bind placeholder per value, e.g. "(?,?,?)"
  private static String getInSqlExp(String[] values)
  {
    // Null stands for an empty list, so callers skip their query instead of sending "in ()".
    if (values == null) return null;
    if (values.length == 0) return null;

    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int i = 0; i < values.length; i++) {
      sb.append("?").append(",");
    }
    // Drops the trailing comma: three values build "(?,?,?," then "(?,?,?", and the next line
    // closes it to "(?,?,?)".
    sb.delete(sb.length() - 1, sb.length());
    return sb.append(")").toString();
  }

  /**
   * Replaces fromUserId with toUserId on the assignment rows of routeId. All three parameters are
   * required.
   */
  public static void updateFlowDealUser(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    String routeId = request.getParameter("routeId");
    String fromUserId = request.getParameter("fromUserId");
    String toUserId = request.getParameter("toUserId");
    if ((StringUtils.isEmpty(routeId)) || (StringUtils.isEmpty(fromUserId)) || (StringUtils.isEmpty(toUserId))) {
      throw new Exception("参数routeId,fromUserId,toUserId不能为空!");
    }
    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      conn = DbUtil.getConnection();
      // Auto-commit is turned off so the update is committed or rolled back explicitly. It is
      // switched back on in finally before the connection is closed.
      conn.setAutoCommit(false);
      String sql = "update wb_route_part_type_user set user_id=? where user_id=? and routeid=?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, toUserId);
      pstmt.setString(2, fromUserId);
      pstmt.setString(3, routeId);
      // Matching zero rows is not an error, and the commit still runs.
      pstmt.execute();
      conn.commit();
    }
    catch (Exception e)
    {
      log.error("", e);
      if (conn != null) {
        // Undoes the update, after which the original exception is rethrown to the caller.
        conn.rollback();
      }
      throw e;
    } finally {
      DbUtil.close(pstmt);
      if (conn != null) {
        conn.setAutoCommit(true);
      }
      DbUtil.close(conn);
    }
  }
}
