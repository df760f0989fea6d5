/*
 * Records a name and description for one procedure or function by inserting one row into
 * WOLF.WB_FUNCTION_DESC from the request parameters. It returns the outcome in a map as
 * O_RETURN_CODE and O_RETURN_MSG. The connection from the given JNDI name runs in manual-commit
 * mode for the insert and is switched back to auto-commit in the finally block.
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

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 功能描述 :对单个过程\函数设置名称，描述
 * 表名:WOLF.WB_FUNCTION_DESC
 * </p>
 *
 */
public class FunctionDesc extends AbstractDpControl {

    private static final Logger logger = LoggerFactory.getLogger(FunctionDesc.class);

    @Override
    public Object getData(HttpServletRequest request, Map<String, Object> params,
                          String jndi) throws Exception {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> json = SPUtils.checkMap(params);
        Connection conn = null;
        try {
            conn = DbUtil.getConnection(request, jndi);
            WebUtil.setObject(request, SysUtil.getId(), conn);
            // 开启手动事务
            conn.setAutoCommit(false);
            /**
             * 表说明信息
             */
            String insertDesc = "insert into WOLF.WB_FUNCTION_DESC (OWNER,OBJECT_NAME,FUNCTION_ID,DESCRIPTION) values (?,?,?,?)";
            Object[] insertDescObj = new Object[4];
            // Parameter keys feed the columns in order: owner to OWNER, objectName to OBJECT_NAME,
            // filename to FUNCTION_ID and moduletitle to DESCRIPTION; an absent key binds null.
            insertDescObj[0] = json.get("owner");
            insertDescObj[1] = json.get("objectName");
            insertDescObj[2] = json.get("filename");
            insertDescObj[3] = json.get("moduletitle");
            // No commit call follows this insert; under JDBC, turning auto-commit back on in the
            // finally block commits the pending transaction.
            SPUtils.executeUpdateTx(conn, insertDesc, insertDescObj);
            /**
             * 返回参数
             */
            map.put("O_RETURN_CODE", 0);
            map.put("O_RETURN_MSG", "执行成功");
        } catch (Exception e) {
            logger.error("", e);
            LogUtil.error(e.getMessage());
            // On any exception the caller gets code -1 and a generic message, while the detail
            // goes only to the logs; the finally block still runs after this return.
            map.put("O_RETURN_CODE", -1);
            map.put("O_RETURN_MSG", "执行失败");
            logger.debug("SPCODE【{}】", map.get("O_RETURN_CODE"));
            logger.debug("SPMSG【{}】", map.get("O_RETURN_MSG"));
            return map;
        } finally {
            if (conn != null) {
                // 恢复自动提交连接信息默认值
                conn.setAutoCommit(true);
            }
        }
        return map;
    }

}
