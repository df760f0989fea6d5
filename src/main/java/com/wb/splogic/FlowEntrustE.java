/*
 * Adds, edits or deletes entrustments in wb_flow_entrust, in which a client hands flow business to
 * an entrustee, and returns O_RETURN_CODE and O_RETURN_MSG in a map. getData turns autocommit off
 * and first counts the client's on-job (type 0) and resigned (type 1) entrustments. It also reads
 * the current user's type and, when pkId is given, that record's creator and type. iOpFlag then
 * selects insert (1), update (2) or delete (3). Each branch first runs checks that return -1 with
 * a message before any write. The writes share one transaction, committed at the end or rolled
 * back on exception.
 */
package com.wb.splogic;

import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;
import com.wb.util.SysUtil;
import com.wb.util.WebUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import ks.fintech.framework.utils.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowEntrustE extends AbstractDpControl {
	private static final Logger logger = LoggerFactory.getLogger(FlowEntrustE.class);

	@Override
	public Object getData(HttpServletRequest request, Map<String, Object> params, String jndi) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> json = SPUtils.checkMap(params);
		Connection conn = null;
		try {
			conn = DbUtil.getConnection(request, jndi);
			WebUtil.setObject(request, SysUtil.getId(), conn);
			// With autocommit off, the insert and the flow-user update below commit or roll back
			// together; finally switches autocommit back on.
			conn.setAutoCommit(false);

			// Both counts use the client from params: vJobCount counts type 0 rows and vQuitCount
			// counts type 1 rows.
			String jobCount = "select count(*) from wb_flow_entrust where client = ? and entrust_type = '0'";
			Object[] jobObj = new Object[1];
			jobObj[0] = json.get("client");
			int vJobCount = SPUtils.executeQueryCount(conn, jobCount, jobObj);

			String quitCount = "select count(*) from wb_flow_entrust\r\n" + "   where client = ? and entrust_type = '1'";
			Object[] quitObj = new Object[1];
			quitObj[0] = json.get("client");
			int vQuitCount = SPUtils.executeQueryCount(conn, quitCount, quitObj);

			String userType = " select user_type from wolf.wb_user where user_id = ?";
			Object[] userTypeObj = new Object[1];
			userTypeObj[0] = json.get("sys.user");
			// A user_type of 0 means the user may change only entrustments they created, as
			// enforced in modes 2 and 3.
			String vUserType = SPUtils.executeQueryOneString(conn, userType, userTypeObj, "user_type");
			String vUser = "";
			String vEntrustType = "";
			// pkId matters only for edit and delete; without it, vUser and vEntrustType stay empty
			// strings.
			if (!(json.get("pkId") == null) && !"".equals(json.get("pkId"))) {
				String user = "select CREATE_USER,ENTRUST_TYPE from wolf.wb_flow_entrust where pk_id = ?";
				Object[] userObj = new Object[1];
				userObj[0] = json.get("pkId");
				// The same query runs twice, once for each column read.
				vUser = SPUtils.executeQueryOneString(conn, user, userObj, "CREATE_USER");
				vEntrustType = SPUtils.executeQueryOneString(conn, user, userObj, "ENTRUST_TYPE");
			}
			String iOpFlag = (String) json.get("iOpFlag");
			if ("1".equals(iOpFlag)) {
				// The checks run in this order, and the first one that holds rejects the insert.
				// Example: entrustType 1 with an existing type 0 row fails on the first branch.
				// entrustType 0 with only a type 1 row fails on the last branch.
				if ("1".equals(json.get("entrustType")) && vJobCount > 0) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "该离职用户在职时存在委托给他人的业务，请先进行删除");
					return map;
				} else if ("0".equals(json.get("entrustType")) && vJobCount > 0) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "该委托人的在职委托已存在，无需新增，可进行修改");
					return map;
				} else if ("1".equals(json.get("entrustType")) && vQuitCount > 0) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "该委托人的离职委托已存在，无需新增，可进行修改");
					return map;
				} else if ("0".equals(json.get("entrustType")) && vQuitCount > 0) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "该委托人存在离职委托，请先进行删除");
					return map;
				}
				String insertFlowEntrust = "insert into wolf.wb_flow_entrust(pk_id,begin_date,end_date,entrust_business,\r\n"
						+ "         client,entrustment,is_enable,entrust_reason,create_user,\r\n"
						+ "         create_time,entrust_type)" + "select ?,?,?,?,\r\n"
						+ "         ?,?,?,?,?,?,? from dual";
				Object[] insertFlowEntrustObj = new Object[11];
				// The new pk_id is a random UUID with its hyphens removed, 32 hex characters.
				insertFlowEntrustObj[0] = UUID.randomUUID().toString().replaceAll("-", "");
				insertFlowEntrustObj[1] = json.get("beginDate");
				insertFlowEntrustObj[2] = json.get("endDate");
				// Only the text before the first comma is stored, so A01,B02 stores A01.
				// entrustBusiness must not be null, since toString is called on it.
				insertFlowEntrustObj[3] = regexpSubstr(json.get("entrustBusiness").toString());
				insertFlowEntrustObj[4] = json.get("client");
				insertFlowEntrustObj[5] = json.get("entrustment");
				insertFlowEntrustObj[6] = json.get("isEnable");
				insertFlowEntrustObj[7] = json.get("entrustReason");
				insertFlowEntrustObj[8] = json.get("sys.user");
				insertFlowEntrustObj[9] = DateUtils.getNowTimestamp();
				insertFlowEntrustObj[10] = json.get("entrustType");
				SPUtils.executeUpdateTx(conn, insertFlowEntrust, insertFlowEntrustObj);

				if ("1".equals(json.get("entrustType"))) {
					// hand the client's pending flow tasks over to the entrustee
					String updateFolwUser = "update wb_flow_user set user_id = ?\r\n" + "   where user_id = ? "
							+ " and need_process = 1";
					// Only rows with need_process = 1 move from the client to the entrustment, in
					// the same transaction as the insert.
					Object[] updateFolwUserObj = new Object[2];
					updateFolwUserObj[0] = json.get("entrustment");
					updateFolwUserObj[1] = json.get("client");
					SPUtils.executeUpdateTx(conn, updateFolwUser, updateFolwUserObj);
				}
			} else if ("2".equals(iOpFlag)) {
				// Type 0 users may edit only the records they created; other user types skip this
				// check.
				if ("0".equals(vUserType) && !Objects.equals(json.get("sys.user"), vUser)) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "你无权修改该委托业务");
					return map;
				}
				// The submitted entrustType must equal the stored one, so an edit never changes
				// the type; entrustType must be present here.
				if (!json.get("entrustType").equals(vEntrustType)) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "委托类型不能修改");
					return map;
				}
				// client, entrust_business and entrust_type are not in the SET list, so an edit
				// keeps them.
				String updteFlowEntrust = "update wolf.wb_flow_entrust a set a.begin_date = ?,\r\n"
						+ "             a.end_date = ?,a.entrustment = ?,a.is_enable = ?,a.entrust_reason = ?,\r\n"
						+ "             a.update_user = ?,a.update_time = ? where a.pk_id = ?";
				Object[] updteFlowEntrustObj = new Object[8];
				updteFlowEntrustObj[0] = json.get("beginDate");
				updteFlowEntrustObj[1] = json.get("endDate");
				updteFlowEntrustObj[2] = json.get("entrustment");
				updteFlowEntrustObj[3] = json.get("isEnable");
				updteFlowEntrustObj[4] = json.get("entrustReason");
				updteFlowEntrustObj[5] = json.get("sys.user");
				updteFlowEntrustObj[6] = DateUtils.getNowTimestamp();
				updteFlowEntrustObj[7] = json.get("pkId");
				SPUtils.executeUpdateTx(conn, updteFlowEntrust, updteFlowEntrustObj);
			} else if ("3".equals(iOpFlag)) {
				// Deletion follows the same ownership rule as editing for type 0 users.
				if ("0".equals(vUserType) && !json.get("sys.user").equals(vUser)) {
					map.put("O_RETURN_CODE", -1);
					map.put("O_RETURN_MSG", "你无权修改该委托业务");
					return map;
				}
				String deleteFlow = "delete from wolf.wb_flow_entrust a where a.pk_id = ?";
				Object[] deleteFlowObj = new Object[1];
				deleteFlowObj[0] = json.get("pkId");
				SPUtils.executeUpdateTx(conn, deleteFlow, deleteFlowObj);
			}
			// This is also reached when iOpFlag is none of 1, 2 or 3; then nothing is written and
			// success is returned.
			conn.commit();
			map.put("O_RETURN_CODE", 0);
			map.put("O_RETURN_MSG", "执行成功");

		} catch (Exception e) {
			logger.error("", e);
			LogUtil.error(e.getMessage());
			map.put("O_RETURN_CODE", -1);
			map.put("O_RETURN_MSG", "执行失败");
			if (conn != null) {
				// Rolling back undoes any write already made in this call before the failure map
				// is returned.
				conn.rollback();
			}
			logger.debug("SPCODE【{}】", map.get("O_RETURN_CODE"));
			logger.debug("SPMSG【{}】", map.get("O_RETURN_MSG"));
			return map;
		} finally {
			if (conn != null) {
				// This runs on every exit, including the early validation returns.
				conn.setAutoCommit(true);
			}
		}
		return map;
	}

	/**
	 * Keeps the part before the first comma: "A,B,C" gives "A", "A" stays "A", and null stays
	 * null.
	 */
	public static String regexpSubstr(String str) {// 如果有多个标记就截取，否则就是本身
		if ((str != null) && (str.indexOf(",") != -1)) {
			str = str.substring(0, str.indexOf(","));
		}
		return str;
	}

	/**
	 * Counts the occurrences of the given tag in the given string; only
	 * strings containing a comma are counted, otherwise 0 is returned.
	 */
	public static int getCount(String str, String tag) {
		int index = 0, count = 0;
		if ((str != null) && (str.indexOf(",") != -1)) {
			// Each found tag cuts the string just after it, so matches do not overlap. Example:
			// str a,b,c with tag , gives 2, while str abc with tag b gives 0 because it has no
			// comma.
			while ((index = str.indexOf(tag)) != -1) {
				str = str.substring(index + tag.length());
				count++;
			}
			return count;
		} else {
			return count;
		}
	}
}
