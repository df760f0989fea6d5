/*
 * Runs a paged Oracle query over a merged list of top-level process records and returns it in a
 * result map. getData first translates the request's status code. When the request starts at the
 * first rows, it counts all matching rows. It then applies the same filters again with row-number
 * paging and puts the open ResultSet, a return code and a message in the map. The union combines
 * wb_route_part rows, tagged with the old flow-version label, and wb_flow_list rows, tagged with
 * the new one. Only rows with no main route id or parent flow id are included.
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
import org.slf4j.LoggerFactory;

public class PrsListMainQ extends AbstractDpControl{

	private static final Logger logger = LoggerFactory
			.getLogger(PrsListMainQ.class);

	/**
	 * Builds the response map for one list request. On success the map holds result, O_RETURN_CODE
	 * 0 and a message, plus O_TOTAL_COUNT when the count branch ran. On a caught failure it holds
	 * only O_RETURN_CODE -1 and a message.
	 */
	@Override
	public Object getData(HttpServletRequest request,
			Map<String, Object> params, String jndi) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> json = SPUtils.checkMap(params);
		// The connection is taken before the try block, so a failure here escapes as an exception
		// instead of producing the -1 map. It is registered on the request under a fresh id and is
		// not closed in this method. The ResultSet placed in the map reads through it.
		Connection conn = DbUtil.getConnection(request,jndi);
		WebUtil.setObject(request, SysUtil.getId(), conn);
		String vNewStatus="";
		try {
			// Translates the incoming status for wb_flow_list: 1 and 2 pass through, 3 and 4 swap,
			// and anything else becomes empty. Only the wb_flow_list placeholders receive
			// vNewStatus; the wb_route_part branch is bound with the raw status.
			if("1".equals(json.get("status"))||"2".equals(json.get("status"))){
				vNewStatus = json.get("status").toString();
			}else if("3".equals(json.get("status"))){
				vNewStatus = "4";
			}else if("4".equals(json.get("status"))){
				vNewStatus = "3";
			}else{
				vNewStatus ="";
			}
			// pageNum is bound as a row offset in the page query, so the total is counted only
			// when the offset is below 1, that is, for the first rows. A missing or empty pageNum
			// skips the count. A non-numeric one throws NumberFormatException, which the catch
			// turns into the -1 result.
			if(! "".equals(json.get("pageNum"))&&  json.get("pageNum")!= null && Integer.parseInt(json.get("pageNum").toString())<1){//第一页
				// Counts rows of the same union the page query reads, with identical filters. It
				// selects only the computed doer-name column, because that is all the outer doUser
				// filter needs. Each filter has the form (condition with ? or ? is null), so
				// binding null for a value disables that filter.
				String oTotalCountSql="select count(1) from (select * from (select rtrim((select wolf.connstrsum(to_char(u.display_name) || '(' ||\r\n" + 
						"           u.user_id || ')' || ',') from wolf.wb_user u where instr(a.xdouser,':" + '"' + "' || u.user_id || '" + '"' + "') > 0),\r\n" + 
						"           ',') as xdouser_name from wolf.wb_route_part a left join wb_route_part_type_user b\r\n" + 
						"            on a.routeid = b.routeid  where b.type = 4 and (to_char(a.recdate, 'yyyymmdd') >= ? or\r\n" + 
						"            ? is null)and (to_char(a.recdate, 'yyyymmdd') <= ? or ? is null)and (a.flow like '%' || ? || '%' or ? is null)\r\n" + 
						"            and (a.status = ? or ? is null) and a.xmainrouteid is null and (instr(?, a.flowid) > 0 \r\n" + 
						"            or ? is null) and (instr(?, a.lastuser) > 0 or ? is null)and (instr(?, a.flow) > 0 or ? is null)\r\n" + 
						"           union all select to_char(b.display_name) as xdouser_name from wolf.wb_flow_list a\r\n" + 
						"           left join (select a.flow_id,wm_concat(a.user_id) as user_id,wm_concat(a.display_name) \r\n" + 
						"           as display_name from (select f.flow_id,f.user_id,to_char(u.display_name) || '(' ||\r\n" + 
						"           f.user_id || ')' as display_name from wolf.wb_flow_user f left join wolf.wb_user u\r\n" + 
						"           on f.user_id = u.user_id where f.need_process = 1) a group by a.flow_id) b\r\n" + 
						"           on a.flow_id = b.flow_id where (to_char(a.last_modify_date, 'yyyymmdd') >=\r\n" + 
						"           ? or ? is null)and (to_char(a.last_modify_date, 'yyyymmdd') <= ? or ? is null) \r\n" + 
						"           and (a.title like '%' || ? || '%' or ? is null) and (a.status = ? or ? is null) \r\n" + 
						"           and a.parent_flow_id is null and (instr(',' || ? || ',',',' || a.flow_name || ',') > 0 or ? is null)\r\n" + 
						"           and (instr(?, a.last_user_disp_name) > 0 or ? is null) and (instr(?, a.title) > 0 or ? is null)) a\r\n" + 
						"           where (instr(a.xdouser_name, ?) > 0 or ? is null))";
				// Placeholders bind strictly in SQL order, and each filter value fills two
				// consecutive slots. Indexes 0–13 cover the wb_route_part branch, 14–27 the
				// wb_flow_list branch, and 28–29 the doUser test applied after the union. Adding
				// or reordering a condition in the SQL shifts every later index.
				Object[] oTotalCountObj=new Object[30];
				oTotalCountObj[0]=json.get("beginDate");
				oTotalCountObj[1]=json.get("beginDate");
				oTotalCountObj[2]=json.get("endDate");
				oTotalCountObj[3]=json.get("endDate");
				oTotalCountObj[4]=json.get("title");
				oTotalCountObj[5]=json.get("title");
				oTotalCountObj[6]=json.get("status");
				oTotalCountObj[7]=json.get("status");
				oTotalCountObj[8]=json.get("flowId");
				oTotalCountObj[9]=json.get("flowId");
				// instr(?, column) > 0 tests whether the supplied text contains the column value.
				// For example, "li,wang" matches a row whose lastuser is "wang", so several values
				// can be passed in one string.
				oTotalCountObj[10]=json.get("lastUser");
				oTotalCountObj[11]=json.get("lastUser");
				oTotalCountObj[12]=json.get("branchNo");
				oTotalCountObj[13]=json.get("branchNo");
				oTotalCountObj[14]=json.get("beginDate");
				oTotalCountObj[15]=json.get("beginDate");
				oTotalCountObj[16]=json.get("endDate");
				oTotalCountObj[17]=json.get("endDate");
				oTotalCountObj[18]=json.get("title");
				oTotalCountObj[19]=json.get("title");
				// The wb_flow_list status slots get the translated code; for a request status of
				// "3" they receive "4".
				oTotalCountObj[20]=vNewStatus;
				oTotalCountObj[21]=vNewStatus;
				// In the wb_flow_list branch, flowId is matched against flow_name by wrapping both
				// in commas, so only whole list entries match. The wb_route_part branch instead
				// uses a plain substring test on flowid.
				oTotalCountObj[22]=json.get("flowId");
				oTotalCountObj[23]=json.get("flowId");
				oTotalCountObj[24]=json.get("lastUser");
				oTotalCountObj[25]=json.get("lastUser");
				oTotalCountObj[26]=json.get("branchNo");
				oTotalCountObj[27]=json.get("branchNo");
				oTotalCountObj[28]=json.get("doUser");
				oTotalCountObj[29]=json.get("doUser");
				int oTotalCount=SPUtils.executeQueryCount(conn, oTotalCountSql, oTotalCountObj);
				map.put("O_TOTAL_COUNT",oTotalCount);
			}
			// Rows are numbered after the union is sorted by recDate descending, then paged. The
			// flowVersion column marks which table each row came from.
			String rtCursorSql="select * from (select rownum as rn, a.* from (select * from (select a.routeid as "+'"'+"routeId"+'"'+",\r\n" + 
					"          a.recdate as "+'"'+"recDate"+'"'+",a.xnormalnodetext as "+'"'+"xNormalNodeText"+'"'+",\r\n" + 
					"          a.node as "+'"'+"node"+'"'+",a.flow as "+'"'+"flow"+'"'+",a.flowid as "+'"'+"flowId"+'"'+",a.lastuser as "+'"'+"lastUser"+'"'+",\r\n" + 
					"          a.xlastbatchform as "+'"'+"xLastBatchForm"+'"'+",to_char(a.xdouser) as "+'"'+"xDoUser"+'"'+",\r\n" + 
					"          rtrim((select wolf.connstrsum(to_char(u.display_name) || '(' ||\r\n" + 
					"          u.user_id || ')' || ',')from wolf.wb_user u where instr(a.xdouser,\r\n" + 
					"          ':"+'"'+"' || u.user_id || '"+'"'+"') > 0),',') as "+'"'+"xDoUser_name"+'"'+",a.xstarteduser as "+'"'+"xStartedUser"+'"'+",\r\n" + 
					"          a.defaultform as "+'"'+"defaultForm"+'"'+",a.xmainrouteid as "+'"'+"xMainRouteId"+'"'+",a.status as "+'"'+"status"+'"'+",\r\n" + 
					"          a.routeline as "+'"'+"routeLine"+'"'+",a.allparams as "+'"'+"allParams"+'"'+",'老版流程' as "+'"'+"flowVersion"+'"'+"\r\n" + 
					"          from wolf.wb_route_part a left join wb_route_part_type_user b\r\n" + 
					"          on a.routeid = b.routeid where b.type = 4 and (to_char(a.recdate, 'yyyymmdd') >= ? or\r\n" + 
					"          ? is null) and (to_char(a.recdate, 'yyyymmdd') <= ? or ? is null) and (a.flow like '%' || ? || '%' or\r\n" + 
					"          ? is null) and (a.status = ? or ? is null) and a.xmainrouteid is null and \r\n" + 
					"          (instr(?, a.flowid) > 0 or ? is null) and (instr(?, a.lastuser) > 0 or\r\n" + 
					"           ? is null) and (instr(?, a.flow) > 0 or ? is null) union all select a.list_id as "+'"'+"routeId"+'"'+",\r\n" + 
					"          a.last_modify_date as "+'"'+"recDate"+'"'+",'' as "+'"'+"xNormalNodeText"+'"'+",a.node_name as "+'"'+"node"+'"'+",\r\n" + 
					"          a.title as "+'"'+"flow"+'"'+",a.flow_id as "+'"'+"flowId"+'"'+",a.last_user_disp_name || \r\n" + 
					"          '(' || a.last_user_id || ')' as "+'"'+"lastUser"+'"'+", '' as "+'"'+"xLastBatchForm"+'"'+",to_char(b.user_id) as "+'"'+"xDoUser"+'"'+",\r\n" + 
					"           to_char(b.display_name) as "+'"'+"xDoUser_name"+'"'+",a.start_user_disp_name \r\n" + 
					"           || '(' || a.start_user_id || ')' as "+'"'+"xStartedUser"+'"'+",'' as "+'"'+"defaultForm"+'"'+",\r\n" + 
					"           a.parent_flow_id as "+'"'+"xMainRouteId"+'"'+",a.status as "+'"'+"status"+'"'+",null as "+'"'+"routeLine"+'"'+",\r\n" + 
					"           null as "+'"'+"allParams"+'"'+",'新版流程' as "+'"'+"flowVersion"+'"'+" from wolf.wb_flow_list a\r\n" + 
					"           left join (select a.flow_id,wm_concat(a.user_id) as user_id,\r\n" + 
					"           wm_concat(a.display_name) as display_name from (select f.flow_id,\r\n" + 
					"           f.user_id,to_char(u.display_name) || '(' || f.user_id || ')' as display_name\r\n" + 
					"           from wolf.wb_flow_user f left join wolf.wb_user u on f.user_id = u.user_id\r\n" + 
					"           where f.need_process = 1) a group by a.flow_id) b on a.flow_id = b.flow_id\r\n" + 
					"           where (to_char(a.last_modify_date, 'yyyymmdd') >= ? or ? is null)\r\n" + 
					"           and (to_char(a.last_modify_date, 'yyyymmdd') <= ? or ? is null)\r\n" + 
					"           and (a.title like '%' || ? || '%' or ? is null) and (a.status = ? or ? is null)\r\n" + 
					"           and a.parent_flow_id is null and (instr(',' || ? || ',',',' || a.flow_name || ',') > 0 or\r\n" + 
					"           ? is null)and (instr(?, a.last_user_disp_name) > 0 or ? is null)\r\n" + 
					"           and (instr(?, a.title) > 0 or ? is null)) a where (instr(a."+'"'+"xDoUser_name"+'"'+", ?) > 0 or\r\n" + 
					"           ? is null) order by a."+'"'+"recDate"+'"'+" desc) a) a where a.rn > ? and a.rn <= ? + ?";
			// Binds the same 30 filter values as the count query, then the paging values for rn >
			// ? and rn <= ? + ?. For example, pageNum 20 and pageSize 10 return row numbers 21
			// through 30 of the recDate-descending list.
			Object[] rtCursorObject=new Object[33];
			rtCursorObject[0]=json.get("beginDate");
			rtCursorObject[1]=json.get("beginDate");
			rtCursorObject[2]=json.get("endDate");
			rtCursorObject[3]=json.get("endDate");
			rtCursorObject[4]=json.get("title");
			rtCursorObject[5]=json.get("title");
			rtCursorObject[6]=json.get("status");
			rtCursorObject[7]=json.get("status");
			rtCursorObject[8]=json.get("flowId");
			rtCursorObject[9]=json.get("flowId");
			rtCursorObject[10]=json.get("lastUser");
			rtCursorObject[11]=json.get("lastUser");
			rtCursorObject[12]=json.get("branchNo");
			rtCursorObject[13]=json.get("branchNo");
			rtCursorObject[14]=json.get("beginDate");
			rtCursorObject[15]=json.get("beginDate");
			rtCursorObject[16]=json.get("endDate");
			rtCursorObject[17]=json.get("endDate");
			rtCursorObject[18]=json.get("title");
			rtCursorObject[19]=json.get("title");
			rtCursorObject[20]=vNewStatus;
			rtCursorObject[21]=vNewStatus;
			rtCursorObject[22]=json.get("flowId");
			rtCursorObject[23]=json.get("flowId");
			rtCursorObject[24]=json.get("lastUser");
			rtCursorObject[25]=json.get("lastUser");
			rtCursorObject[26]=json.get("branchNo");
			rtCursorObject[27]=json.get("branchNo");
			rtCursorObject[28]=json.get("doUser");
			rtCursorObject[29]=json.get("doUser");
			rtCursorObject[30]=json.get("pageNum");
			rtCursorObject[31]=json.get("pageNum");
			rtCursorObject[32]=json.get("pageSize");
			// The ResultSet is put into the map unclosed, so it depends on conn staying open after
			// this method returns.
			ResultSet result=SPUtils.executeQuery(request, conn, rtCursorSql, rtCursorObject);
			map.put("result", result);
			map.put("O_RETURN_CODE", 0);
			map.put("O_RETURN_MSG", "执行成功");
		} catch (Exception e) {
			// Any failure in counting or in the page query ends here. The exception is logged to
			// both loggers, and the map goes back without result or O_TOTAL_COUNT.
			logger.error("", e);
			LogUtil.error(e.getMessage());
			map.put("O_RETURN_CODE", -1);
			map.put("O_RETURN_MSG", "执行失败");
			logger.debug("SPCODE【{}】", map.get("O_RETURN_CODE"));
			logger.debug("SPMSG【{}】", map.get("O_RETURN_MSG"));
			return map;
		}finally {
			// Restores auto-commit on success and on failure alike; the connection itself is left
			// open.
			if(conn!=null){
				conn.setAutoCommit(true);
			}
		}
		return map;
	}
}
