/*
 * Shared JDBC helpers for the logic classes. They re-key request parameters from underscore names
 * to camel case, run statements with positional parameters on a caller-supplied connection, and
 * turn SQL error text into an O_RETURN_CODE/O_RETURN_MSG map. Each execute helper logs the
 * statement with its values inlined through printRealSql, binds the array in order, and rethrows
 * failures as a plain Exception. The update and count helpers close their statements, while the
 * executeQuery overloads hand statement and result set to WebUtil.setObject.
 */
package com.wb.splogic.util;

import com.wb.util.SysUtil;
import com.wb.util.WebUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>function:存储过程工具类</b>
 * 
 */
public class SPUtils {
    private static final Logger logger = LoggerFactory.getLogger(SPUtils.class);

    /**
     * <b>function:下划线转换成java中驼峰标识符</b>
     */
    public static String lineToHump(String str) {
        // Lowercasing first drops existing camel case: functionName becomes functionname.
        str = str.toLowerCase();
        // Each underscore and the character after it become that character upper-cased, so user_id
        // becomes userId; since \w never matches $ or \, the replacement needs no escaping.
        Matcher matcher = Pattern.compile("_(\\w)").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * <b>function:post 发过来参数 这里下划线转驼峰</b>
     * 
     */
    public static Map<String, Object> checkMap(Map<String, Object> params)
            throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // The result is a new map; keys that collapse to the same camel name, such as A_B and a_b,
        // keep whichever value the iteration reaches last.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            map.put(SPUtils.lineToHump(entry.getKey()), entry.getValue());
        }
        return map;
    }

    public static Integer convert(Object obj) {

        return null;
    }

    /**
     * <b>function:当数据库报错，截取错误信息内容</b>
     */
    public static HashMap<String, Object> getSqlError(String errorMsg) {
        logger.debug("erroeMSG【{}】", errorMsg);
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        Integer errorCode = -1;
        // For a message starting with ORA, the text from the first '-' up to the first ':' is
        // parsed with its sign, so "ORA-12345: x" gives -12345; any other message keeps -1.
        if (errorMsg.startsWith("ORA")) {
            errorCode = Integer.parseInt(
                    errorMsg.substring(errorMsg.indexOf('-'), errorMsg.indexOf(':')));
        }
        retMap.put("O_RETURN_CODE", errorCode);
        retMap.put("O_RETURN_MSG", errorMsg);
        return retMap;
    }

    public static int convertNull(Object string) {
        // Null or an empty string counts as 0; other values go through Integer.parseInt of their
        // toString, so "12" gives 12 and non-numeric text throws NumberFormatException.
        if (string == null || "".equals(string)) {
            return 0;
        }
        return Integer.parseInt(string.toString());
    }

    /**
     * <b>function:SQL执行时打印真实SQL</b>
     */
    public static String printRealSql(String sql, Object[] params) {
        if (params == null || params.length == 0) {
            logger.info("The SQL is------------>\n【{}】", sql);
            return sql;
        }
        // On a placeholder/parameter mismatch only the raw SQL is logged and null is returned; the
        // execute helpers ignore this return value, so their statement still runs.
        if (!match(sql, params)) {
            logger.info("SQL 语句中的占位符与参数个数不匹配。SQL：【{}】", sql);
            return null;
        }
        int cols = params.length;
        Object[] objs = new Object[cols];
        // The copy is edited, so the caller's array, which is bound to the statement afterwards,
        // keeps its original values.
        System.arraycopy(params, 0, objs, 0, cols);
        for (int i = 0; i < cols; i++) {
            Object obj = objs[i];
            // Dates and strings are shown quoted, booleans as 1 or 0, and everything else through
            // its toString.
            if (obj instanceof Date) {
                objs[i] = new StringBuilder("'").append(obj).append("'").toString();
            } else if (obj instanceof String) {
                objs[i] = new StringBuilder("'").append(obj).append("'").toString();
            } else if (obj instanceof Boolean) {
                objs[i] = ((Boolean)obj).booleanValue() ? 1 : 0;
            }
        }
        // Percent signs are doubled so String.format prints them literally: like '%a' becomes like
        // '%%a' and is logged as like '%a'.
        sql = sql.replaceAll("%", "%%");
        // Each ? becomes %s and is filled in order, so "x=? and y=?" with "a" and true logs as
        // x='a' and y=1.
        String statement = String.format(sql.replaceAll("\\?", "%s"), objs);
        logger.info("The SQL is------------>\n【{}】", statement);
        return statement;
    }

    /**
     * <b>function:</b>SQL中占位符与参数个数是否相同
     */
    private static boolean match(String sql, Object[] params) {
        if (params == null || params.length == 0) {
            return true;
        }
        Matcher m = Pattern.compile("(\\?)").matcher(sql);
        int count = 0;
        while (m.find()) {
            count++;
        }
        if (count == params.length) {
            return true;
        }
        return false;
    }

    /**
     * <b>function:</b> 执行修改，用完后关闭语句
     */
    public static int executeUpdate(Connection conn, String sql, Object[] obj) throws Exception {
        // Null parameters are rejected, but an empty array runs the statement with no binds.
        if (obj == null) {
            throw new IllegalArgumentException();
        } else {
            printRealSql(sql, obj);
            int ret = 0;
            try {
                // try-with-resources closes the statement after executeUpdate; the connection and
                // its commit mode stay with the caller.
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (int i = 0; i < obj.length; i++) {
                        ps.setObject(i + 1, obj[i]);
                    }
                    ret = ps.executeUpdate();
                }
                return ret;
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                // Callers get a plain Exception holding only the message, without the original
                // exception type or cause.
                throw new Exception(ex.getMessage());

            }
        }
    }

    /**
     * <b>function:</b>executeUpdateTx
     */
    public static int executeUpdateTx(Connection conn, String sql, Object[] obj)
            throws Exception {
        // Same binding and logging as executeUpdate; nothing here commits, so the update joins
        // whatever transaction the caller's connection has open.
        if (obj == null) {
            throw new IllegalArgumentException();
        } else {
            printRealSql(sql, obj);
            int ret = 0;
            try {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    if (obj != null) {
                        for (int i = 0; i < obj.length; i++) {
                            ps.setObject(i + 1, obj[i]);
                        }
                    }
                    ret = ps.executeUpdate();
                }
                return ret;
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                throw new Exception(ex.getMessage());
            }
        }
    }

    /**
     * <b>function:</b> 执行查询 额外传输需要释放的资源到context中
     */
    public static ResultSet executeQuery(HttpServletRequest request, Connection conn,
            String sql, Object[] obj) throws Exception {
        if (obj == null) {
            throw new IllegalArgumentException();
        }
        printRealSql(sql, obj);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < obj.length; i++) {
                ps.setObject(i + 1, obj[i]);
            }
            rs = ps.executeQuery();
            return rs;
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // The statement and result set stay open for the caller to read; each is handed to
            // WebUtil.setObject under a new SysUtil.getId() value, even when the query fails after
            // preparing.
            if (rs != null) {
                WebUtil.setObject(request, SysUtil.getId(), rs);
            }
            if (ps != null) {
                WebUtil.setObject(request, SysUtil.getId(), ps);
            }
        }
    }

    public static ResultSet executeQuery(HttpServletRequest request, Connection conn,
            String sql) throws Exception {
        // With null parameters printRealSql logs the SQL unchanged.
        printRealSql(sql, null);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            if (rs != null) {
                WebUtil.setObject(request, SysUtil.getId(), rs);
            }
            if (ps != null) {
                WebUtil.setObject(request, SysUtil.getId(), ps);
            }
        }
        return rs;
    }

    public static int executeQueryCount(Connection conn, String sql, Object[] obj)
            throws Exception {
        if (obj == null) {
            throw new IllegalArgumentException();
        } else {
            printRealSql(sql, obj);
            int t = 0;
            try {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (int i = 0; i < obj.length; i++) {
                        ps.setObject(i + 1, obj[i]);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        // With no row the count stays 0; only the first column of the first row is
                        // read.
                        if (rs.next()) {
                            t = rs.getInt(1);
                        }
                    }
                }
                return t;
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                throw new Exception(ex.getMessage());
            }
        }
    }

    public static String executeQueryOneString(Connection conn, String sql, Object[] obj,
            String columnName) throws Exception {
        if (obj == null) {
            throw new IllegalArgumentException();
        } else {
            printRealSql(sql, obj);
            // An empty string is returned when the query finds no row, while a SQL NULL in the
            // column comes back as null from getString.
            String t = "";
            try {
                try (PreparedStatement ps = conn.prepareStatement(sql);) {
                    for (int i = 0; i < obj.length; i++) {
                        ps.setObject(i + 1, obj[i]);
                    }
                    try (ResultSet rs = ps.executeQuery();) {
                        if (rs.next()) {
                            t = rs.getString(columnName);
                        }
                    }
                }
                return t;
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                throw new Exception(ex.getMessage());

            }
        }
    }
}
