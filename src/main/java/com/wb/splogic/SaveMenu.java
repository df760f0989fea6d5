/*
 * Fills WB_LOGICAL_MENU from WB_RESOURCE_PATH. It copies every row when the target is empty and
 * otherwise only rows whose PATH is not yet in it. The row count is read first to choose the
 * statement, and the chosen insert runs on the same connection before a single commit.
 */
package com.wb.splogic;

import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>function:拼接对应菜单多维度菜单跳转</b>
 * 
 */
public class SaveMenu {
    private static final Logger logger = LoggerFactory.getLogger(SaveMenu.class);

    /**
     * Copies WB_RESOURCE_PATH rows into WB_LOGICAL_MENU in one transaction, on a connection taken
     * without a request and closed here.
     */
    public static void getData() throws Exception{
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = DbUtil.getConnection();
            conn.setAutoCommit(false);
            String vCountsql = "select count(*) vcount FROM WB_LOGICAL_MENU";
            pst = conn.prepareStatement(vCountsql);
            ResultSet result = pst.executeQuery();
            // count(*) without grouping returns exactly one row, so next() is not checked.
            result.next();
            int vCount =  result.getInt("vcount");
            DbUtil.close(result);
            DbUtil.close(pst);
            // The second statement skips paths already present, so a repeated run adds only the
            // paths the target still lacks.
            if(vCount == 0){
                String insertLogMenu = "insert into WB_LOGICAL_MENU(PATH,TITLE,INFRAME,ICON,\r\n"
              + "       PAGELINK,QTIP,PARENT_PATH,IS_FUNC,FILENAME,FILE_SORT)\r\n"
              + "      select PATH,TITLE,INFRAME,ICON,PAGELINK,QTIP,\r\n"
              + "             PARENT_PATH,IS_FUNC,FILENAME,FILE_SORT\r\n"
              + "       from WB_RESOURCE_PATH";
                // An empty array is passed rather than null because executeUpdateTx rejects null
                // parameters.
                SPUtils.executeUpdateTx(conn, insertLogMenu, new Object[0]);
            }else{
                String insertLogMenusql = "insert into WB_LOGICAL_MENU(PATH,TITLE,INFRAME,ICON,\r\n"
                    + "       PAGELINK,QTIP,PARENT_PATH,IS_FUNC,FILENAME,FILE_SORT)\r\n"
                    + "      select PATH,TITLE,INFRAME,ICON,PAGELINK,QTIP,PARENT_PATH,\r\n"
                    + "         IS_FUNC,FILENAME,FILE_SORT\r\n"
                    + "        from WB_RESOURCE_PATH\r\n"
                    + "        where PATH not in(select PATH from WB_LOGICAL_MENU)";
                SPUtils.executeUpdateTx(conn, insertLogMenusql, new Object[0]);
            }
            conn.commit();
        }catch(Exception e){
            // Failures are logged, rolled back and rethrown, so callers see the failure.
            logger.error("", e);
            LogUtil.error(e.getMessage());
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } finally {
            DbUtil.close(pst);
            if (conn != null) {
                // Auto-commit is restored before the connection is closed.
                conn.setAutoCommit(true);
            }
            DbUtil.close(conn);
        }


    }

}
