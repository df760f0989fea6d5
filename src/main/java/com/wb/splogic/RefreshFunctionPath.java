/*
 * Rebuilds the WOLF.T_MENUPATH rows for one or more function ids in a single transaction. Request
 * keys are first camel-cased by SPUtils.checkMap. The rows of each comma-separated functionId are
 * deleted, then new rows are inserted by pairing the i-th comma piece of functionId, paths and
 * functionname. The returned map holds O_RETURN_CODE 0 after a commit or -1 after a rollback, and
 * the private helpers only split and count the comma lists.
 */
package com.wb.splogic;

import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import ks.fintech.framework.utils.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>function:刷新菜单浏览数据</b>
 * 
 */
public class RefreshFunctionPath extends AbstractDpControl {
    private static final Logger logger = LoggerFactory
            .getLogger(RefreshFunctionPath.class);

    @Override
    public Object getData(HttpServletRequest request, Map<String, Object> params,
                          String jndi) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // checkMap lowercases each key before camel-casing it, so FUNCTION_ID and function_id both
        // become functionId, while functionName becomes functionname, the key read below.
        Map<String, Object> json = SPUtils.checkMap(params);
        Connection conn = null;
        try {
            conn = DbUtil.getConnection(request, jndi);
            // Auto-commit is turned off so the deletes and inserts commit or roll back together;
            // the finally block turns it back on whether or not the work succeeded.
            conn.setAutoCommit(false);
            String deleteMenuPathSql =
                    "DELETE FROM WOLF.T_MENUPATH WHERE FUNCTION_ID IN\r\n"
                            + "         (select ? as  FUNCTION_ID from dual)";
            // A functionId of "a,b" deletes the rows of a and then of b, one statement each;
            // without a functionId nothing is deleted.
            String[] splitDate = splitDate(json.get("functionId"));
            if (splitDate != null) {
                for (int i = 0; i < splitDate.length; i++) {
                    Object[] deleteMenuPathObj = new Object[1];
                    deleteMenuPathObj[0] = splitDate[i];
                    SPUtils.executeUpdateTx(conn, deleteMenuPathSql, deleteMenuPathObj);
                }
            }
            // A missing or empty paths value leaves the deleted rows deleted and inserts nothing.
            if (json.get("paths") == null || "".equals(json.get("paths"))) {

            } else {
                String insertMenuPathSql =
                        "INSERT INTO WOLF.T_MENUPATH(FUNCTION_ID,FUNCTION_PATH,FUNCTION_NAME,PK_ID,CREATE_USER,CREATE_TIME)"
                                + "select ? as FUNCTION_ID,? AS FUNCTION_PATH,? AS FUNCTION_NAME,?, 'admin',? from dual";
                // With both id and name present, getListlength sets the row count; ids "ide,cm",
                // paths "ide,m?xwl=dev/cm" and names "a,b" give 2 rows, the second taking cm,
                // m?xwl=dev/cm and b.
                if (json.get("functionId") != null && json.get("functionname") != null) {
                    List<String> list = new ArrayList<String>();
                    list.add(json.get("functionId").toString());
                    list.add(json.get("paths").toString());
                    list.add(json.get("functionname").toString());
                    int listlength = getListlength(list);
                    for (int i = 0; i < listlength; i++) {
                        Object[] insertMenuPathObj = new Object[5];
                        insertMenuPathObj[0] = getSplit(json.get("functionId"), i);
                        insertMenuPathObj[1] = getSplit(json.get("paths"), i);
                        insertMenuPathObj[2] = getSplit(json.get("functionname"), i);
                        insertMenuPathObj[3] = UUID.randomUUID().toString();
                        insertMenuPathObj[4] = DateUtils.getNowTimestamp();
                        SPUtils.executeUpdateTx(conn, insertMenuPathSql, insertMenuPathObj);
                    }
                }
                else {
                    // Otherwise exactly one row is inserted from the first pieces, and a missing
                    // functionId or functionname becomes a null bind value.
                    Object[] insertMenuPathObj = new Object[5];
                    insertMenuPathObj[0] = getSplit(json.get("functionId"), 0);
                    insertMenuPathObj[1] = getSplit(json.get("paths"), 0);
                    insertMenuPathObj[2] = getSplit(json.get("functionname"), 0);
                    insertMenuPathObj[3] = UUID.randomUUID().toString();
                    insertMenuPathObj[4] = DateUtils.getNowTimestamp();
                    SPUtils.executeUpdateTx(conn, insertMenuPathSql, insertMenuPathObj);
                }
            }

            conn.commit();
            map.put("O_RETURN_CODE", 0);
            map.put("O_RETURN_MSG", "执行成功");
        } catch (Exception e) {
            if (conn != null) {
                // Any failure, even partway through the loops, rolls back every delete and insert
                // made in this call, and the caught exception is reported as code -1.
                conn.rollback();
            }
            logger.error("", e);
            LogUtil.error(e.getMessage());
            map.put("O_RETURN_CODE", -1);
            map.put("O_RETURN_MSG", "执行失败");
            return map;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
            }
        }
        return map;

    }

    /**
     * Returns 1 as soon as any value has no comma, otherwise the smallest number of comma pieces:
     * ["a,b,c","x,y"] gives 2 and ["a,b","c"] gives 1. The 99999 start is returned only for an
     * empty list.
     */
    private static int getListlength(List<String> values) {
        int length = 99999;
        for (String string : values) {
            if (string.indexOf(",") == -1) {
                return 1;
            } else {
                String[] split = string.split(",");
                int s = split.length;
                if (length > s) {
                    length = s;
                }
            }

        }
        return length;
    }

    private static String getSplit(Object string, int i) {
        if (string == null) {
            return null;
        }
        String str = string.toString();
        // String.split drops trailing empty pieces, so "a,b," splits into two.
        String[] split = str.split(",");
        return split[i];
    }

    private static String[] splitDate(Object obj) {
        if (obj == null) {
            return null;
        }
        String string = obj.toString();
        return string.split(",");
    }

    /**
     * Prints 3 for the sample lists, since each of them has three comma pieces.
     */
    public static void main(String[] args) {
        List<String> list = new ArrayList<String>();
        list.add("ide,cm,kve");
        list.add("ide,m?xwl=dev/cm,m?xwl=dev/kve");
        list.add("集成开发环境,控件管理器,键值编辑器");
        int listlength = getListlength(list);
        System.out.println(listlength);

    }
}
