/*
 * Logging task that, when run on a thread, hands one call record (caller, function, parameters,
 * status, remark and elapsed time) to EcecLogWb.recordForSpLogic. The constructor only captures
 * the values; nothing is written until run. The class also carries a separate path, recordForSp,
 * which writes a record straight through the P_ECEC_LOG_WB procedure, plus the map flattening that
 * path uses.
 */
package com.wb.thread;

import com.wb.splogic.EcecLogWb;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;
import com.wb.util.SysUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecLog implements Runnable {
	
	private static Log log = LogFactory.getLog(ExecLog.class);
	private String type;
	private String functionId;
	private String userName;
	private String spName;
	private String title;
	private String url;
	private Map<String, Object> paramValMap;
	private String status, remark;
	private long execTime;
	
	public ExecLog(String type, String functionId, String userName,
			String spName, String title, String url,
			Map<String, Object> paramValMap,String status,
			String remark, long execTime) {
		this.type = type;
		this.functionId = functionId;
		this.userName = userName;
		this.spName = spName;
		this.title = title;
		this.url = url;
		this.paramValMap = paramValMap;
		this.status = status;
		this.remark = remark;
		this.execTime = execTime;
	}

	@Override
	public void run() {
		EcecLogWb.recordForSpLogic(type, functionId, userName, spName, title, url, paramValMap, status,remark, execTime);
	}
	
	/**
	 * Binds ten inputs and registers two outputs, which are not read afterwards; title appears
	 * only in the debug line. Any Throwable is logged rather than thrown, and the statement and
	 * connection are closed in finally whatever happens.
	 */
	public void recordForSp(String type, String functionId, String userName,
			String spName, String title, String url,Map<String,Object> paramValMap,
			String status, String remark, long execTime){
		
		Connection conn = null;
		CallableStatement cst =null;
		StringBuffer sb = new StringBuffer();
		try {
			conn = DbUtil.getConnection();
			cst = conn.prepareCall("{call P_ECEC_LOG_WB(?,?,?,?,?,?,?,?,?,?,?,?)}"); 

			String mapString = this.transMapToString(paramValMap);
			sb.append(type).append(",").append(functionId).append(",")
			.append(userName).append(",").append(spName).append(",")
			.append(title).append(",").append(url).append(",")
			.append(mapString).append(",").append(status).append(",")
			.append(remark).append(",").append(execTime);
			log.debug(sb.toString());
			
			cst.setString(1, SysUtil.getId());
			cst.setString(2, userName);
			cst.setString(3, functionId);
			
			// Only a type of exactly "call" is recorded as PROCEDURE; any other value, null
			// included, becomes TABLE.
			if("call".equals(type)){
				cst.setString(4, "PROCEDURE"); 
			}else{
				cst.setString(4, "TABLE"); 
			}
			
			cst.setString(5, spName);
			cst.setString(6, mapString); 
			cst.setString(7, status);
			cst.setString(8, url);
			cst.setString(9, remark);
			cst.setLong(10, execTime);

			cst.registerOutParameter(11, Types.VARCHAR);
			cst.registerOutParameter(12, Types.INTEGER);
			cst.execute();
		} catch (Throwable e) {
			log.error("",e);
			LogUtil.error(e.getMessage());
		} finally{
			DbUtil.close(cst);
			DbUtil.close(conn);
		}
	}
	
	/**
	 * Flattens entries as key:value; with null values as empty text, so {a=1, b=null} gives
	 * a:1;b:; in the map's iteration order.
	 */
	public String transMapToString(Map<String,Object> map){ 
        StringBuffer sb = new StringBuffer(); 
        for (Map.Entry<String, Object> entry : map.entrySet()) {  
        	sb.append(entry.getKey()).append(":").append(ObjectUtils.toString(entry.getValue(),"")).append(";");
        } 
        return sb.toString(); 
    } 
}
