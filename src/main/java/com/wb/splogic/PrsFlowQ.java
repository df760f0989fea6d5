/*
 * Returns one page of a user's flows, merging old-version rows from wb_route_part with new-version
 * rows from wb_flow_list through UNION ALL. Every row is tagged with the same flowVersion strings
 * that PrsFlowListE branches on. A count query runs first, only for the first page. The page is
 * returned as an unread ResultSet under "result", with O_RETURN_CODE and O_RETURN_MSG.
 */
package com.wb.splogic;

import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;
import com.wb.util.SysUtil;
import com.wb.util.WebUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

public class PrsFlowQ extends AbstractDpControl {
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(PrsFlowQ.class);
	@Override
	public Object getData(HttpServletRequest request, Map<String, Object> params, String jndi) throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		Map<String, Object> json = SPUtils.checkMap(params);
		Connection conn = DbUtil.getConnection(request, jndi);
		// The connection is stored on the request and not closed here. The returned ResultSet
		// needs it to stay open until the rows are read.
		WebUtil.setObject(request, SysUtil.getId(), conn);
		ResultSet result = null;
		try {
			int oTotalCount = 0;
			// 仅在首页（pageNum < 1）时统计总数
			if (json.get("pageNum") != null && !"".equals(json.get("pageNum"))
					&& Integer.parseInt(json.get("pageNum").toString()) < 1) {
				// Both halves of this count use the same filters as the page query. Dates are
				// compared as char(20) text, so beginDate and endDate must sort the same way as
				// the cast column. A null title turns off the title filter. The type CASE keeps
				// need_process = 1 for type 1 and is_cc = 1 for type 2. Any other value requires
				// need_process = 0 and is_cc = -1.
				String oTotalCountsql = "select count(1) from (select a.flow as \"flow\" from wb_route_part a\r\n" +
						"       left join wolf.wb_flow f  on a.flowid = f.flow_id\r\n" +
						"       left join wb_route_part_type_user b on a.routeid = b.routeid\r\n" +
						"       where b.user_id = ? and b.type = ?\r\n" +
						"       and cast(a.recdate as char(20)) >= ?\r\n" +
						"       and cast(a.recdate as char(20)) <= ?\r\n" +
						"       and a.status <> '3' and a.status <> '废弃'\r\n" +
						"       and (a.flow like '%' || ? || '%' or ? is null)\r\n" +
						"       union all select b.title as \"flow\" from wb_flow_list b\r\n" +
						"       left join wb_flow_user u on b.flow_id = u.flow_id\r\n" +
						"       where cast(b.last_modify_date as char(20)) >= ?\r\n" +
						"       and cast(b.last_modify_date as char(20)) <= ?\r\n" +
						"       and (b.title like '%' || ? || '%' or\r\n" +
						"       ? is null) and b.status <> '4' and u.user_id = ?\r\n" +
						"       and (select case ? when 1 then u.need_process when 2 then is_cc else u.need_process + 1 end from dual) = 1\r\n" +
						"       and (select case ? when 1 then 0 when 2 then 0 else is_cc + 1 end from dual) = 0)";
				// The 13 values follow the order of the placeholders: user and type for the old
				// half, then two date pairs and title pairs, then user and type twice for the new
				// half.
				Object[] oTotalCountObj = new Object[13];
				oTotalCountObj[0] = json.get("userId");
				oTotalCountObj[1] = SPUtils.convertNull(json.get("type"));
				oTotalCountObj[2] = json.get("beginDate");
				oTotalCountObj[3] = json.get("endDate");
				oTotalCountObj[4] = json.get("title");
				oTotalCountObj[5] = json.get("title");
				oTotalCountObj[6] = json.get("beginDate");
				oTotalCountObj[7] = json.get("endDate");
				oTotalCountObj[8] = json.get("title");
				oTotalCountObj[9] = json.get("title");
				oTotalCountObj[10] = json.get("userId");
				oTotalCountObj[11] = SPUtils.convertNull(json.get("type"));
				oTotalCountObj[12] = SPUtils.convertNull(json.get("type"));
				oTotalCount = SPUtils.executeQueryCount(conn, oTotalCountsql, oTotalCountObj);
				// When the count is skipped (pageNum missing, empty or at least 1), O_TOTAL_COUNT
				// is absent from the map.
				map.put("O_TOTAL_COUNT", oTotalCount);
			}
			// Rows are sorted by recDate descending, numbered with rownum, and then sliced.
			// pageNum acts as a row offset: pageNum 0 with pageSize 20 keeps rn 1–20, and pageNum
			// 20 keeps rn 21–40. New-version rows carry an empty routeId and show users as
			// "name(id)".
			String rtCursorsql = "select * from (select c.*, rownum as rn from (select * from (select a.routeid as \"routeId\",\r\n" +
					"       a.recdate as \"recDate\",a.xnormalnodetext as \"xNormalNodeText\",\r\n" +
					"       a.node as \"node\",a.flow as \"flow\",a.flowid as \"flowId\",a.lastuser as \"lastUser\",\r\n" +
					"       a.xlastbatchform as \"xLastBatchForm\",a.routeline as \"routeLine\",\r\n" +
					"       a.xdouser as \"xDoUser\",a.xstarteduser as \"xStartedUser\",a.defaultform as \"defaultForm\",\r\n" +
					"       a.xmainrouteid as \"xMainRouteId\",a.allparams as \"allParams\",a.status as \"status\",\r\n" +
					"       cast(f.flow_name  as char(20)) as \"flowName\",'老版流程' as \"flowVersion\" from wb_route_part a\r\n" +
					"       left join wolf.wb_flow f on a.flowid = f.flow_id left join wb_route_part_type_user b\r\n" +
					"       on a.routeid = b.routeid where b.user_id = ? and b.type = ? \r\n" +
					"       and cast(a.recdate as char(20)) >= ? and cast(a.recdate as char(20)) <= ?\r\n" +
					"       and a.status <> '3' and a.status <> '废弃' and (a.flow like '%' || ? || '%' or ? is null)\r\n" +
					"       union all select '' as \"routeId\", b.last_modify_date as \"recDate\", '' as \"xNormalNodeText\",\r\n" +
					"       b.node_name as \"node\",b.title as \"flow\",b.flow_id as \"flowId\",b.last_user_disp_name || \r\n" +
					"       '(' || b.last_user_id || ')' as \"lastUser\",'' as \"xLastBatchForm\",null as \"routeLine\",\r\n" +
					"       null as \"xDoUser\",b.start_user_disp_name || '(' || b.start_user_id || ')' as \"xStartedUser\",\r\n" +
					"       '' as \"defaultForm\",'' as \"xMainRouteId\",null as \"allParams\",b.status as \"status\",\r\n" +
					"       b.flow_name as \"flowName\",'新版流程' as \"flowVersion\" from wb_flow_list b\r\n" +
					"       left join wb_flow_user u on b.flow_id = u.flow_id where cast(b.last_modify_date as char(20)) >=\r\n" +
					"       ? and cast(b.last_modify_date as char(20)) <= ? and (b.title like '%' || ? || '%' or\r\n" +
					"       ? is null)and b.status <> '4' and u.user_id = ? and (select case ? when 1 then u.need_process when 2\r\n" +
					"       then is_cc else u.need_process + 1 end from dual) = 1 and (select case ? when 1 then 0 when 2 then 0 else is_cc + 1 end from dual) = 0) c\r\n" +
					"       order by \"recDate\" desc) c) d where d.rn > ? and d.rn <= ? + ?";
			Object[] rtCursorObj = new Object[16];
			rtCursorObj[0] = json.get("userId");
			rtCursorObj[1] = SPUtils.convertNull(json.get("type"));
			rtCursorObj[2] = json.get("beginDate");
			rtCursorObj[3] = json.get("endDate");
			rtCursorObj[4] = json.get("title");
			rtCursorObj[5] = json.get("title");
			rtCursorObj[6] = json.get("beginDate");
			rtCursorObj[7] = json.get("endDate");
			rtCursorObj[8] = json.get("title");
			rtCursorObj[9] = json.get("title");
			rtCursorObj[10] = json.get("userId");
			rtCursorObj[11] = SPUtils.convertNull(json.get("type"));
			rtCursorObj[12] = SPUtils.convertNull(json.get("type"));
			// pageNum is bound twice, as the lower bound and as the base of the upper bound, and
			// pageSize is added to it.
			rtCursorObj[13] = SPUtils.convertNull(json.get("pageNum"));
			rtCursorObj[14] = SPUtils.convertNull(json.get("pageNum"));
			rtCursorObj[15] = SPUtils.convertNull(json.get("pageSize"));
			// The ResultSet is placed in the map unread and is not closed here.
			result = SPUtils.executeQuery(request, conn, rtCursorsql, rtCursorObj);
			map.put("result", result);
			map.put("O_RETURN_CODE", 0);
			map.put("O_RETURN_MSG", "执行成功");
		} catch (Exception e) {
			// A failure anywhere, including a non-numeric pageNum, replaces the whole map with the
			// getSqlError result. Any count or result set placed in it before is dropped.
			conn.rollback();
			logger.error("", e);
			//写到日志文件当中
			LogUtil.error(e.getMessage());
			map = SPUtils.getSqlError(e.getMessage());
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
}
