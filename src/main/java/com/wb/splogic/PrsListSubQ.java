/*
 * Runs a paged Oracle query over the child records of one main route. It merges wb_route_part rows
 * whose xMainRouteId matches with wb_flow_list rows whose parent_flow_id matches, each tagged with
 * an old or new flow-version label. getData translates the status code and counts the matching
 * rows when the converted pageNum is below 1. It then runs the filtered union, ordered by recDate
 * descending, with row-number paging. The returned map carries the open ResultSet, the count, a
 * return code and a message, or only a failure code and message if any step throws.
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

public class PrsListSubQ extends AbstractDpControl{
	private static final Logger logger = LoggerFactory
			.getLogger(PrsListSubQ.class);

	@Override
	public Object getData(HttpServletRequest request,
			Map<String, Object> params, String jndi) throws Exception {
		Map<String, Object> map=new HashMap<>();
		Map<String, Object> json = SPUtils.checkMap(params);
		// conn and rs start null and are assigned inside try. A failure to get the connection is
		// therefore caught and reported as -1, and the finally block then skips the auto-commit
		// reset.
		Connection conn=null;
		ResultSet rs=null;
		try{
			conn = DbUtil.getConnection(request,jndi);
			WebUtil.setObject(request, SysUtil.getId(), conn);
			String newStatus="";
			// count stays 0 when the count query is skipped, and O_TOTAL_COUNT is still put with
			// that 0; the main-list query omits the key in that case.
			int count=0;
			// Translates the status as the main list does: 1 and 2 pass through, 3 and 4 swap for
			// the wb_flow_list branch, and other values become empty. wb_route_part is still
			// filtered by the raw status.
			if("1".equals(json.get("status"))||"2".equals(json.get("status"))){
				newStatus=json.get("status").toString();
			}else if("3".equals(json.get("status"))){
				newStatus="4";
			}else if("4".equals(json.get("status"))){
				newStatus="3";
			}else{
				newStatus="";
			}
	
			// The count runs only when the value returned by SPUtils.convertNull is below 1. The
			// raw pageNum, not this converted value, is what the page query later binds as the row
			// offset.
			int pageNum = SPUtils.convertNull(json.get("pageNum"));
			if (pageNum < 1) {
					// Counts the child rows of the given xMainRouteId with the page query's
					// filters. There are no date or flowId filters here. The parent id is a plain
					// equality, so it takes one slot per branch instead of a pair.
					String totalCountSql="select count(1) from (select * from (select rtrim((select wolf.connstrsum(to_char(u.display_name) || '(' ||\r\n" + 
							"       u.user_id || ')' || ',') from wolf.wb_user u where instr(a.xdouser,':" + '"' + "' || u.user_id || '" + '"' + "') > 0),\r\n" + 
							"       ',') as xdouser_name from wolf.wb_route_part a left join wb_route_part_type_user b\r\n" + 
							"       on a.routeid = b.routeid where b.type = 4 and (a.flow like '%' || ? || '%' or\r\n" + 
							"       ? is null) and (a.status = ? or ? is null) and a.xMainRouteId = ?\r\n" + 
							"       and (instr(?, a.lastuser) > 0 or ? is null) and (instr(?, a.flow) > 0 or\r\n" + 
							"       ? is null) union all select cast(b.display_name as char(100)) as xdouser_name\r\n" + 
							"       from wolf.wb_flow_list a left join (select a.flow_id,wm_concat(a.user_id) as user_id,\r\n" + 
							"       wm_concat(a.display_name) as display_name from (select f.flow_id,f.user_id,\r\n" + 
							"       cast(u.display_name as char(100)) || '(' || f.user_id || ')' as display_name\r\n" + 
							"       from wolf.wb_flow_user f left join wolf.wb_user u on f.user_id = u.user_id\r\n" + 
							"       where f.need_process = 1) a group by a.flow_id) b on a.flow_id = b.flow_id\r\n" + 
							"       where (a.title like '%' || ? || '%' or ? is null) and (a.status = ? or ? is null)\r\n" + 
							"       and a.parent_flow_id = ? and (instr(?, a.last_user_disp_name) > 0 or\r\n" + 
							"       ? is null) and (instr(?, a.title) > 0 or ? is null)) a\r\n" + 
							"       where (instr(a.xdouser_name, ?) > 0 or ? is null))";
					// Slots 0–8 bind the wb_route_part branch, 9–17 the wb_flow_list branch, and
					// 18–19 the doUser test on the merged doer names. Each optional filter takes
					// its value twice for the (condition or ? is null) form.
					Object[] totalCountObj=new Object[20];
					totalCountObj[0]=json.get("title");
					totalCountObj[1]=json.get("title");
					totalCountObj[2]=json.get("status");
					totalCountObj[3]=json.get("status");
					totalCountObj[4]=json.get("xMainRouteId");
					totalCountObj[5]=json.get("lastUser");
					totalCountObj[6]=json.get("lastUser");
					totalCountObj[7]=json.get("branchNo");
					totalCountObj[8]=json.get("branchNo");
					totalCountObj[9]=json.get("title");
					totalCountObj[10]=json.get("title");
					// Only the wb_flow_list status slots use the translated code.
					totalCountObj[11]=newStatus;
					totalCountObj[12]=newStatus;
					totalCountObj[13]=json.get("xMainRouteId");
					totalCountObj[14]=json.get("lastUser");
					totalCountObj[15]=json.get("lastUser");
					totalCountObj[16]=json.get("branchNo");
					totalCountObj[17]=json.get("branchNo");
					totalCountObj[18]=json.get("doUser");
					totalCountObj[19]=json.get("doUser");
					count=SPUtils.executeQueryCount(conn, totalCountSql, totalCountObj);
			}
			// Reads the same union as the count query but with every output column. It orders the
			// rows by recDate descending, numbers them with rownum, and keeps rn in the range
			// (pageNum, pageNum + pageSize].
			String getFlowList="select * from (select rownum as rn, a.* from (select * from (select a.routeid as "+'"'+"routeId"+'"'+",\r\n" + 
					"      a.recdate as "+'"'+"recDate"+'"'+",a.xnormalnodetext as "+'"'+"xNormalNodeText"+'"'+",\r\n" + 
					"      a.node as "+'"'+"node"+'"'+",a.flow as "+'"'+"flow"+'"'+",a.flowid as "+'"'+"flowId"+'"'+",a.lastuser as "+'"'+"lastUser"+'"'+",\r\n" + 
					"      a.xlastbatchform as "+'"'+"xLastBatchForm"+'"'+",cast(a.xdouser as char(100)) as "+'"'+"xDoUser"+'"'+",\r\n" + 
					"      rtrim((select wolf.connstrsum(to_char(u.display_name) || '(' || u.user_id || ')' || ',')\r\n" + 
					"      from wolf.wb_user u where instr(a.xdouser,':" + '"' + "' || u.user_id || '" + '"' + "') > 0),',') as "+'"'+"xDoUser_name"+'"'+",\r\n" + 
					"      a.xstarteduser as "+'"'+"xStartedUser"+'"'+",a.defaultform as "+'"'+"defaultForm"+'"'+",a.xmainrouteid as "+'"'+"xMainRouteId"+'"'+",\r\n" + 
					"      a.status as "+'"'+"status"+'"'+",a.routeline as "+'"'+"routeLine"+'"'+",a.allparams as "+'"'+"allParams"+'"'+",'老版流程' as "+'"'+"flowVersion"+'"'+"\r\n" + 
					"      from wolf.wb_route_part a left join wb_route_part_type_user b on a.routeid = b.routeid\r\n" + 
					"      where b.type = 4 and (a.flow like '%' || ?|| '%' or ? is null) and (a.status = ? or ? is null)\r\n" + 
					"      and a.xMainRouteId = ? and (instr(?, a.lastuser) > 0 or ? is null)\r\n" + 
					"      and (instr(?, a.flow) > 0 or ? is null)\r\n" + 
					"      union all select a.list_id as "+'"'+"routeId"+'"'+",a.last_modify_date as "+'"'+"recDate"+'"'+",'' as "+'"'+"xNormalNodeText"+'"'+",\r\n" + 
					"      a.node_name as "+'"'+"node"+'"'+",a.title as "+'"'+"flow"+'"'+",a.flow_id as "+'"'+"flowId"+'"'+",a.last_user_disp_name || '(' || a.last_user_id || ')' as "+'"'+"lastUser"+'"'+",\r\n" + 
					"      '' as "+'"'+"xLastBatchForm"+'"'+",cast(b.user_id as char(100)) as "+'"'+"xDoUser"+'"'+",to_char(b.display_name) as "+'"'+"xDoUser_name"+'"'+",\r\n" + 
					"      a.start_user_disp_name || '(' || a.start_user_id || ')' as "+'"'+"xStartedUser"+'"'+",'' as "+'"'+"defaultForm"+'"'+",\r\n" + 
					"      a.parent_flow_id as "+'"'+"xMainRouteId"+'"'+",a.status as "+'"'+"status"+'"'+",null as "+'"'+"routeLine"+'"'+",null as "+'"'+"allParams"+'"'+",\r\n" + 
					"      '新版流程' as "+'"'+"flowVersion"+'"'+"from wolf.wb_flow_list a left join (select a.flow_id,\r\n" + 
					"      wm_concat(a.user_id) as user_id,wm_concat(a.display_name) as display_name\r\n" + 
					"      from (select f.flow_id,f.user_id,cast(u.display_name as char(100)) || '(' || f.user_id || ')' as display_name\r\n" + 
					"      from wolf.wb_flow_user f left join wolf.wb_user u on f.user_id = u.user_id where f.need_process = 1) a\r\n" + 
					"      group by a.flow_id) b on a.flow_id = b.flow_id where (a.title like '%' || ?|| '%' or\r\n" + 
					"       ? is null) and (a.status = ? or ? is null) and a.parent_flow_id = ? and (instr(?, a.last_user_disp_name) > 0 or\r\n" + 
					"      ? is null) and (instr(?, a.title) > 0 or ? is null)) a where (instr(a."+'"'+"xDoUser_name"+'"'+", ?) > 0 or ? is null) \r\n" + 
					"      order by a."+'"'+"recDate"+'"'+" desc) a) a where a.rn > ? and a.rn <= ? + ?";
			// The first 20 slots repeat totalCountObj exactly. Slots 20–22 bind the offset twice
			// and then the page size, so pageNum 0 with pageSize 15 yields rows 1 through 15.
			Object[] getFlowListObj=new Object[23];
			getFlowListObj[0]=json.get("title");
			getFlowListObj[1]=json.get("title");
			getFlowListObj[2]=json.get("status");
			getFlowListObj[3]=json.get("status");
			getFlowListObj[4]=json.get("xMainRouteId");
			getFlowListObj[5]=json.get("lastUser");
			getFlowListObj[6]=json.get("lastUser");
			getFlowListObj[7]=json.get("branchNo");
			getFlowListObj[8]=json.get("branchNo");
			getFlowListObj[9]=json.get("title");
			getFlowListObj[10]=json.get("title");
			getFlowListObj[11]=newStatus;
			getFlowListObj[12]=newStatus;
			getFlowListObj[13]=json.get("xMainRouteId");
			getFlowListObj[14]=json.get("lastUser");
			getFlowListObj[15]=json.get("lastUser");
			getFlowListObj[16]=json.get("branchNo");
			getFlowListObj[17]=json.get("branchNo");
			getFlowListObj[18]=json.get("doUser");
			getFlowListObj[19]=json.get("doUser");
			getFlowListObj[20]=json.get("pageNum");
			getFlowListObj[21]=json.get("pageNum");
			getFlowListObj[22]=json.get("pageSize");
			rs = SPUtils.executeQuery(request, conn, getFlowList, getFlowListObj);
			map.put("O_RETURN_CODE", 0);//状态码
			map.put("O_RETURN_MSG", "执行成功");//提示消息
			// The ResultSet goes into the map unclosed, so it depends on conn remaining open while
			// it is read.
			map.put("result", rs);
			map.put("O_TOTAL_COUNT",count);
		}catch(Exception e){
			// Any failure from getting the connection onward lands here. The map then holds only
			// the -1 code and message, with no result or count.
			logger.error("", e);
			LogUtil.error(e.getMessage());
			map.put("O_RETURN_CODE", -1);//状态码
			map.put("O_RETURN_MSG", "执行失败");//提示消息
			return map;
		}finally {
			// Restores auto-commit whenever a connection was obtained, on success and on failure;
			// the connection is left open.
			if(conn!=null){
				conn.setAutoCommit(true);
			}
		}
		return map;
	}

	
}
