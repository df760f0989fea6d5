/*
 * Builds the list of top-level menu entries a user may see and hands the open ResultSet back in
 * the result map, with O_RETURN_CODE 0 on success or -1 on any exception. One query unions three
 * sources: menus from the f_get_user_path table function, menus of modules flagged as default, and
 * menus of modules whose role list holds a role granted to the user's department or position.
 */
package com.wb.splogic;

import com.wb.splogic.util.AbstractDpControl;
import com.wb.splogic.util.SPUtils;
import com.wb.util.DbUtil;
import com.wb.util.LogUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc:获取用户菜单
 *
 */
public class GetUserPath extends AbstractDpControl {

    private static final Logger logger = LoggerFactory.getLogger(GetUserPath.class);

    @Override
    public Object getData(HttpServletRequest request, Map<String, Object> paramMap,
                          String jndi) throws Exception {
        // 返回值
        HashMap<String,Object> map = new HashMap<>();

        // Json格式转换
        Map<String,Object> json = SPUtils.checkMap(paramMap);
        // String.valueOf turns a missing userId into the text "null", which is then bound as the
        // user id.
        String userId = String.valueOf(json.get("userId"));
        logger.debug("I_REPORT_ID【{}】", userId);

        Connection conn = null;
        ResultSet result = null;
        // 获取连接
        try {
            conn = DbUtil.getConnection(request, jndi);

            StringBuilder sql1 = new StringBuilder();
            // f_get_user_path 返回的顶级菜单
            sql1.append("select * from (");
            // Quoted aliases keep their exact case, so callers read path, fileName, text, iconCls,
            // inframe and qtip, while PARENT_PATH keeps its own name; all three branches list the
            // same seven columns, as UNION requires.
            sql1.append(" select distinct PARENT_PATH,PATH AS \"path\",FILENAME as \"fileName\",TITLE as \"text\",ICON  as \"iconCls\",INFRAME as \"inframe\", QTIP  as \"qtip\" ");
            // Top level means PARENT_PATH holds the literal string 'null', not SQL NULL; UNION
            // also drops rows repeated across branches.
            sql1.append(" from table(f_get_user_path(?)) where PARENT_PATH = 'null' UNION");

            // 默认开放模块对应的顶级菜单
            sql1.append(" SELECT distinct l.PARENT_PATH,l.PATH  AS \"path\",l.FILENAME as \"fileName\",l.TITLE  as \"text\",l.ICON as \"iconCls\",l.INFRAME as\"inframe\",l.QTIP as \"qtip\"");
            sql1.append(" FROM WB_LOGICAL_MENU l, WB_MODULES_PERM m where m.IS_DEFAULT = '1' and (l.path = m.path or l.real_path = m.path) and l.parent_path='null' union");
            // 按用户部门、岗位所属角色授权的顶级菜单
            sql1.append(" SELECT distinct l.PARENT_PATH,l.PATH AS \"path\",l.FILENAME as \"fileName\",l.TITLE as \"text\",l.ICON as \"iconCls\",l.INFRAME as \"inframe\",l.QTIP as \"qtip\"");
            // dept_id and position are joined with a comma, and a role resource matches when its
            // RESOUR_ID is one whole item of that list; a role likewise of the module's role list.
            sql1.append(" from( select ROLE_ID from ks_role_resour where (RESOUR_TYPE='5' or RESOUR_TYPE='9') and instr(',' || (select dept_id || ',' || position as dept  from wb_user where user_id=?) || ',',',' || RESOUR_ID || ',')>0) a");
            // For example roles 'R1,R12' becomes ',R1,R12,', which contains ',R1,' but not ',R2,',
            // so role R1 matches and R2 does not.
            sql1.append(" , wb_modules_perm m ,WB_LOGICAL_MENU  l where instr(',' || m.roles || ',',',' || a.ROLE_ID || ',')>0 and (l.path = m.path or l.real_path = m.path) and l.parent_path='null')");
            // Both placeholders take userId: the first feeds f_get_user_path, the second the
            // wb_user lookup.
            result = SPUtils.executeQuery(request,conn, sql1.toString(), new Object[] { userId,userId });

            /**
             * 返回参数
             */
            map.put("O_RETURN_CODE", 0);
            map.put("O_RETURN_MSG", "执行成功");
            map.put("result", result);
        } catch (Exception e) {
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
