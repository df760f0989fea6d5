/*
 * Deletes a flow or swaps its assigned user inside one transaction on the request's connection,
 * choosing the tables by the "flowVersion" label ("老版流程" for the wb_route tables, "新版流程" for
 * wb_flow_list and wb_flow_user) and the action by "opFlag" ("1" delete, "2" change of user). Each
 * action also writes a t_route_op_log row through insertrouteOpLog, which uses its own connection.
 * The caller gets a map whose O_RETURN_CODE is 0 after a commit or -1 after a rollback. Exceptions
 * are caught and turned into that code, not rethrown.
 */
package com.wb.splogic;

import com.wb.common.Var;
import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;
import com.wb.util.SysUtil;
import com.wb.util.WebUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import ks.fintech.framework.utils.DateUtils;

import org.slf4j.Logger;

public class PrsFlowListE extends AbstractDpControl {
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(PrsFlowListE.class);
	@Override
	public Object getData(HttpServletRequest request, Map<String, Object> params, String jndi) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> json = SPUtils.checkMap(params);
		Connection conn = DbUtil.getConnection(request, jndi);
		// The connection is stored on the request under a fresh id, and this method never closes
		// it.
		WebUtil.setObject(request, SysUtil.getId(), conn);
		try {
			// Autocommit is turned off so that the status updates of one action commit or roll
			// back together. The finally block turns it back on.
			conn.setAutoCommit(false);
			String vOld = "";
			String vNew = "";
			String vFlow = "";
			// 查询新版流程的流程ID
			if ("新版流程".equals(json.get("flowVersion"))) {
				String vFlowsql = "select FLOW_ID from wb_flow_list where list_id = ?";
				Object[] vFlowObj = new Object[1];
				vFlowObj[0] = json.get("routeId");
				// For the new version, routeId holds a wb_flow_list list_id, and this looks up its
				// FLOW_ID. vFlow is later matched against parent_flow_id to find child flows, and
				// it is logged as the routeid. Both branches below that use it depend on this
				// lookup running first.
				vFlow = SPUtils.executeQueryOneString(conn, vFlowsql, vFlowObj, "FLOW_ID");

				if ("2".equals(json.get("opFlag"))) {
					String oldValue = json.get("oldValue").toString();
					String newValue = json.get("newValue").toString();
					// 注意：传入的oldValue和newValue格式为用户名（用户工号）
					if (!"''".equals(oldValue) || !"''".equals(newValue)) {
						// The text between the parentheses is kept, so "name(1001)" gives "1001".
						// A value with no "(" or ")" makes substring throw, which sends control to
						// the catch and rolls back. Extraction is skipped only when both values
						// are the literal text ''.
						vOld = oldValue.substring((oldValue.indexOf("(") + 1),
								oldValue.indexOf(")"));
						vNew = newValue.substring((newValue.indexOf("(") + 1),
								newValue.indexOf(")"));
					}
				}
			}

			// 删除
			if ("1".equals(json.get("opFlag"))) {
				// 如果是老版流程
				if ("老版流程".equals(json.get("flowVersion"))) {
					// 流程状态变更为已删除
					String updateRoutePart = "update wb_route_part set status = '3' where routeid = ?";
					Object[] updateRoutePartObj = new Object[1];
					updateRoutePartObj[0] = json.get("routeId");
					// The route itself and its main route (xMainRouteId) are marked '3'. So are
					// all parts whose xmainrouteid points at either id, and finally the wb_route
					// row.
					SPUtils.executeUpdateTx(conn, updateRoutePart, updateRoutePartObj);

					// 1、流程状态变更为已删除
					String updateRoutePart1 = "update wb_route_part set status = '3' where routeid = ?";
					Object[] updateRoutePart1Obj = new Object[1];
					updateRoutePart1Obj[0] = json.get("xMainRouteId");
					SPUtils.executeUpdateTx(conn, updateRoutePart1, updateRoutePart1Obj);
					// 2、流程状态变更为已删除
					String updateRoutePart2 = "update wb_route_part set status = '3' where xmainrouteid = ?";
					Object[] updateRoutePart2Obj = new Object[1];
					updateRoutePart2Obj[0] = json.get("xMainRouteId");
					SPUtils.executeUpdateTx(conn, updateRoutePart2, updateRoutePart2Obj);
					// 3、流程状态变更为已删除
					String updateRoutePart3 = "update wb_route_part set status = '3' where xmainrouteid = ?";
					Object[] updateRoutePart3Obj = new Object[1];
					updateRoutePart3Obj[0] = json.get("routeId");
					SPUtils.executeUpdateTx(conn, updateRoutePart3, updateRoutePart3Obj);
					// 4、流程状态变更为已删除
					String updateRoute = "update wb_route set status = '3' where route_id = ?";
					Object[] updateRouteObj = new Object[1];
					updateRouteObj[0] = json.get("routeId");
					SPUtils.executeUpdateTx(conn, updateRoute, updateRouteObj);
					// 记录日志
					String insertRouteOpLog = "insert into t_route_op_log\r\n" +
							"        (pk_id,routeid, op_user, op_time, op_field, old_value, new_value)\r\n" +
							"        select ?,?,?,?,'status',?,'3' from dual";
					Object[] insertRouteOpLogObj = new Object[5];
					insertRouteOpLogObj[0] = UUID.randomUUID().toString().replaceAll("-", "");
					insertRouteOpLogObj[1] = json.get("routeId");
					insertRouteOpLogObj[2] = json.get("sys.username");
					insertRouteOpLogObj[3] = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
					insertRouteOpLogObj[4] = json.get("oldValue");
					// The log row records op_field 'status' with the caller's oldValue and
					// new_value '3'. It goes through a separate connection, so this main rollback
					// does not undo it.
					insertrouteOpLog(insertRouteOpLog, insertRouteOpLogObj);
				}
				// 如果是新版流程
				else if ("新版流程".equals(json.get("flowVersion"))) {

					String updateFlowList = "update wb_flow_list set status = '4' where list_id = ?";
					Object[] updateFlowListObj = new Object[1];
					updateFlowListObj[0] = json.get("routeId");
					// 流程状态变更为已删除
					SPUtils.executeUpdateTx(conn, updateFlowList, updateFlowListObj);

					// 关联的子流程
					String updateFlowList1 = "update wb_flow_list set status = '4' where list_id in "
							+ "(select a.list_id from wb_flow_list a where a.parent_flow_id = ?)";
					Object[] updateFlowList1Obj = new Object[1];
					updateFlowList1Obj[0] = vFlow;
					// 流程状态变更为已删除
					SPUtils.executeUpdateTx(conn, updateFlowList1, updateFlowList1Obj);
					// 记录日志
					String insertTRouteOpLog = "insert into t_route_op_log\r\n" +
							"        (pk_id,routeid, op_user, op_time, op_field, old_value, new_value)\r\n" +
							"        select ?, ?, ?, ?, 'status', ?, '4'\r\n" +
							"          from dual";
					Object[] insertTRouteOpLogObj = new Object[5];
					insertTRouteOpLogObj[0] = UUID.randomUUID().toString().replaceAll("-", "");
					insertTRouteOpLogObj[1] = vFlow;
					insertTRouteOpLogObj[2] = json.get("sys.username");
					insertTRouteOpLogObj[3] = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
					insertTRouteOpLogObj[4] = json.get("oldValue");
					insertrouteOpLog(insertTRouteOpLog, insertTRouteOpLogObj);
				}
			}
			// 更换代理人
			else if ("2".equals(json.get("opFlag"))) {

				if ("老版流程".equals(json.get("flowVersion"))) {
					// 记录日志
					String insertTRouteOpLog1 = " insert into t_route_op_log\r\n" +
							"        (pk_id, routeid, op_user, op_time, op_field, old_value, new_value)\r\n" +
							"        select ?,?,?,?,'XDOUSER',?,? from dual";
					Object[] insertTRouteOpLog1Obj = new Object[6];
					insertTRouteOpLog1Obj[0] = UUID.randomUUID().toString().replaceAll("-", "");
					insertTRouteOpLog1Obj[1] = json.get("routeId");
					insertTRouteOpLog1Obj[2] = json.get("sys.username");
					insertTRouteOpLog1Obj[3] = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
					insertTRouteOpLog1Obj[4] = json.get("oldValue");
					insertTRouteOpLog1Obj[5] = json.get("newValue");
					// For the old version, the change of user is only logged with op_field
					// 'XDOUSER'. No route table is updated.
					insertrouteOpLog(insertTRouteOpLog1, insertTRouteOpLog1Obj);
				} else if ("新版流程".equals(json.get("flowVersion"))) {
					String updateFlowUser = "update wb_flow_user set user_id = ? where flow_id = ? and user_id = ?";
					Object[] updateFlowUserObj = new Object[3];
					updateFlowUserObj[0] = vNew;
					updateFlowUserObj[1] = vFlow;
					updateFlowUserObj[2] = vOld;
					// Replaces vOld with vNew in this flow's user list. If no row has vOld, zero
					// rows change and no error is raised.
					SPUtils.executeUpdateTx(conn, updateFlowUser, updateFlowUserObj);

					// 记录日志
					String insertRouteOpLog = " insert into t_route_op_log\r\n" +
							"        (pk_id, routeid, op_user, op_time, op_field, old_value, new_value)\r\n" +
							"        select ?, ?, ?, ?, 'USER_ID', ?, ? from dual";
					Object[] insertRouteOpLogObj = new Object[6];
					insertRouteOpLogObj[0] = UUID.randomUUID().toString().replaceAll("-", "");
					insertRouteOpLogObj[1] = vFlow;
					insertRouteOpLogObj[2] = json.get("sys.username");
					insertRouteOpLogObj[3] = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
					insertRouteOpLogObj[4] = vOld;
					insertRouteOpLogObj[5] = vNew;
					insertrouteOpLog(insertRouteOpLog, insertRouteOpLogObj);
				}
			}
			// Commit runs only after every statement of the chosen branch has succeeded. An
			// unmatched opFlag or flowVersion commits nothing and still reports 0.
			conn.commit();
			map.put("O_RETURN_CODE", 0);
			map.put("O_RETURN_MSG", "执行成功");
		} catch (Exception e) {
			logger.error("", e);
			//写到日志文件当中
			LogUtil.error(e.getMessage());
			map.put("O_RETURN_CODE", -1);
			map.put("O_RETURN_MSG", "执行失败");
			// The rollback affects only the main connection, and the map with code -1 is returned
			// instead of the exception.
			conn.rollback();
			logger.debug("SPCODE【{}】", map.get("O_RETURN_CODE"));
			logger.debug("SPMSG【{}】", map.get("O_RETURN_MSG"));
			return map;
		} finally {
			if (conn != null) {
				conn.setAutoCommit(true);
			}
		}
		return map;
	}

	// 使用独立连接记录操作日志，失败时只记录错误
	private static void insertrouteOpLog(String sql, Object[] obj) throws Exception {
		Connection conn = null;
		try {
			try {
				// The Var.wolfDataConn source is tried first. If getting it throws, the default
				// source named by "" is used instead.
				conn = DbUtil.getConnection(Var.wolfDataConn);
			} catch (Exception e) {
				conn = DbUtil.getConnection("");
			}
			SPUtils.executeUpdateTx(conn, sql, obj);
		} catch (Exception e) {
			logger.error("", e);
			//写到日志文件当中
			LogUtil.error(e.getMessage());
		} finally {
			if (conn != null) {
				// The log connection is owned here, so it is always closed, whether the insert
				// succeeded or not.
				conn.close();
			}
		}
	}
}
