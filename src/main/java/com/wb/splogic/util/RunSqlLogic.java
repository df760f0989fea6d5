package com.wb.splogic.util;

import java.util.List;
import java.util.Map;

import ks.fintech.framework.sql.SqlExecutor;
import ks.fintech.framework.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>function:自定义执行SQL</b>
 * 
 */
public class RunSqlLogic{

    private static final Logger logger = LoggerFactory.getLogger(RunSqlLogic.class);

  
    public static void update(String sql, Object[] obj) throws Exception {
        SqlExecutor sqlExe =
                (SqlExecutor)SpringContextUtil.getBean("sqlExecutor");
        try {
            SPUtils.printRealSql(sql, obj);
            sqlExe.update(sql, obj);
        } catch (Exception e) {
            // Failures are logged with the SQL text and thrown on to the caller.
            logger.error(sql);
            throw e;
        }
    }

    public static List<Map<String, Object>> getResultSet(String sql, Object[] obj)
            throws Exception {
        SqlExecutor sqlExe =
                (SqlExecutor)SpringContextUtil.getBean("sqlExecutor");
        try {
            SPUtils.printRealSql(sql, obj);
            return sqlExe.queryMapList(sql, obj);
        } catch (Exception e) {
            // A failed query is logged with the SQL text and thrown on to the caller.
            logger.error(sql);
            throw e;
        }
    }

}
