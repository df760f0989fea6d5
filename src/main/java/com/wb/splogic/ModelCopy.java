/*
 * Copies a form design under a new report id. It refuses when the new id already exists in
 * WB_FORM_DESIGNER. Otherwise it copies the header row of reportIdOld with the new id and name,
 * then every detail row of WB_FORM_DESIGNER_DETAIL with the new id. Both inserts run in one manual
 * transaction, committed together or rolled back on any exception, and the outcome comes back as
 * O_RETURN_CODE and O_RETURN_MSG.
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
 * desc:复制控制模板
 *
 */
public class ModelCopy extends AbstractDpControl {

    private static final Logger logger = LoggerFactory.getLogger(ModelCopy.class);

    @Override
    public Object getData(HttpServletRequest request, Map<String, Object> paramMap,
                          String jndi) throws Exception {
        // 返回值
        Map<String,Object> map = new HashMap<>();
        // Json格式转换
        Map<String,Object> json = SPUtils.checkMap(paramMap);
        Connection conn = null;

        // 获取连接
        try {

            conn = DbUtil.getConnection(request, jndi);
            WebUtil.setObject(request, SysUtil.getId(), conn);
            // 开启手动事务,提交事务
            conn.setAutoCommit(false);

            int count = 0;
            // 先判断报表编号是否已经存在，已存在的给出提示不予执行
            String sql1 = "select count(*) from wolf.WB_FORM_DESIGNER where REPORT_ID = ?";
            Object[] obj1 = {
                    json.get("iReportId")
            };
            // The existence check runs on the same connection before any insert, so a duplicate id
            // returns code -1 without writing anything.
            count = SPUtils.executeQueryCount(conn, sql1, obj1);
            if (count > 0) {
                map.put("O_RETURN_CODE", -1);
                map.put("O_RETURN_MSG", "报表编号不可重复！");
                logger.debug("报表【{}】已存在！", json.get("iReportId"));
                // This early return skips both commit and rollback; the finally block still
                // restores auto-commit.
                return map;
            }

            // 复制表头信息
            StringBuilder insertWFD = new StringBuilder();
            // Only REPORT_ID and REPORT_NAME come from the request; REPORT_DESC, usage, frequency,
            // SET_USER and set_time are carried over unchanged from the old report.
            insertWFD.append(" insert into wolf.WB_FORM_DESIGNER(REPORT_ID,REPORT_NAME,REPORT_DESC,is_used,USED_DATE,CAL_FREQUENCY,SET_USER,set_time)")
                    .append("  (select ? as REPORT_ID,? as REPORT_NAME,REPORT_DESC, is_used,USED_DATE, CAL_FREQUENCY,SET_USER,set_time")
                    .append("  from wolf.WB_FORM_DESIGNER where report_id = ?)");
            Object[] obj2 = {
                    json.get("iReportId"),
                    json.get("iReportName"),
                    json.get("reportIdOld")
            };
            // If reportIdOld matches no row, the select yields nothing, zero rows are inserted and
            // the method still reports success.
            SPUtils.executeUpdateTx(conn, insertWFD.toString(), obj2);

            // 复制表体信息
            StringBuilder insertWFDD = new StringBuilder();
            insertWFDD.append(" insert into wolf.WB_FORM_DESIGNER_DETAIL(REPORT_ID,POS,COL_ID,COL_NAME,COL_SPAN,CONTROL_TYPE,TOOLTIP,IS_NULL,COMBO_STORE,PK_ID)")
                    .append("   (select ? as REPORT_ID, POS, COL_ID,COL_NAME,COL_SPAN,CONTROL_TYPE,TOOLTIP,IS_NULL,COMBO_STORE,sys_guid() as PK_ID")
                    .append("   from wolf.WB_FORM_DESIGNER_DETAIL where report_id = ?)");
            // sys_guid() gives every copied detail row its own 32-character PK_ID.
            Object[] obj3 = {
                    json.get("iReportId"),
                    json.get("reportIdOld")
            };
            SPUtils.executeUpdateTx(conn, insertWFDD.toString(), obj3);
            // Committing only after both inserts keeps header and detail together: a failure while
            // copying the detail rows rolls back the header insert too.
            conn.commit();

            /**
             * 返回参数
             */
            map.put("O_RETURN_CODE", 0);
            map.put("O_RETURN_MSG", "执行成功");
        } catch (Exception e) {
            if (conn != null) {
                // 事务回滚
                conn.rollback();
            }
            logger.error("", e);
            LogUtil.error(e.getMessage());
            map.put("O_RETURN_CODE", -1);
            map.put("O_RETURN_MSG", "执行失败");
        } finally {
            if (conn != null) {
                // 恢复自动提交连接信息默认值
                conn.setAutoCommit(true);
            }
        }
        return map;
    }
}
