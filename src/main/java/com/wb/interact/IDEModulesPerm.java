/*
 * Keeps the WB_MODULES_PERM table and its WB_MODULES_PERM_HIS history table in step with IDE
 * operations on module files ending in xwl: copy, delete, upload, move, rename, create and role
 * changes. Each public entry point reads the user name from the request on the calling thread,
 * hands the file and database work to a background thread through ThreadUtil.execute and returns
 * at once, so callers never see failures; they are only logged. Path changes, role changes and
 * deletes first copy the current row into the history table with INSERT ... SELECT, then change
 * the row, before committing. Rows are matched by the relative module path from
 * FileUtil.getModulePath or by PK_ID, and copy and upload write a fresh pkId back into each xwl
 * file.
 */
package com.wb.interact;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;

import com.wb.common.Base;
import com.wb.util.DbUtil;
import com.wb.util.FileUtil;
import com.wb.util.JsonUtil;
import com.wb.util.LogUtil;
import com.wb.util.WebUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static entry points; the only shared state is the logger, and each
 * background task opens and closes its own connection.
 */
public class IDEModulesPerm {

    /**
     * Receives the full stack trace of every exception caught inside the background tasks, since
     * none are rethrown to the caller.
     */
    private static Log log = LogFactory.getLog(IDEModulesPerm.class);

    /**
     * @Description:用户粘贴复制的xwl文件，保存权限信息
     * @File moveTo 粘贴的文件
     **/
    public static void copyFiles(HttpServletRequest request,JSONArray moveTo){

        // Read here, on the request thread, so the background task needs only this string and
        // never touches the request object.
        String username = WebUtil.fetch(request,"sys.username");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveFileInfo rewrites the xwl files on disk first; only the collected maps
                    // go to MenuEntry.savePerm, and an exception in either step stops the task and
                    // is logged.
                    List<Map<String, Object>> FileList = saveFileInfo(username,moveTo);
                    MenuEntry.savePerm(FileList);

                } catch (Exception e) {
                    log.error("copyFiles方法异常:",e);
                }
            }
        });
    }

    /**
     * @Description: 根据源文件获取到用户复制的文件列表
     * @File moveTo
     **/
    public static ArrayList<File> getfileList(JSONArray moveTo){
        // Collects every file under each copied source, so a copied folder contributes all the
        // files inside it, at any depth.
        ArrayList<File> fileList = new ArrayList<>();
        Object object = null;
        String strPath =null;
        for (int i = 0; i < moveTo.length(); i++) {
            object = moveTo.get(i);
            // Precondition: each element of moveTo must be an Object array whose first entry gives
            // a path; any other element type throws ClassCastException and aborts the whole
            // listing.
            strPath = ((Object[])(object))[0].toString();
            // Hutool loopFiles walks the path recursively and returns plain files; a file path
            // yields a list holding just that file.
            fileList.addAll(cn.hutool.core.io.FileUtil.loopFiles(strPath));
        }
        return fileList;
    }

    /***
     *
     * @Description:为复制的xwl文件生成新的pkId，并收集其权限信息
     * @File moveTo
     **/
    public static List<Map<String,Object>> saveFileInfo(String username,JSONArray moveTo)throws Exception{

        List<Map<String,Object>> arrayList = new ArrayList<>();
        ArrayList<File> fileList = getfileList(moveTo);

        for (File file : fileList) {
          // Only xwl module files carry permission data; other copied files are skipped and
          // produce no map.
          if(FileUtil.getFileExt(file.getName()).equals("xwl")){
              Map<String,Object> map = new HashMap<>();
              JSONObject content = JsonUtil.readObject(file);
              String path = FileUtil.getModulePath(file);
              // Precondition: each xwl must hold a roles object, because keySet on a null result
              // throws and ends the loop, leaving earlier files already rewritten but returning
              // nothing.
              JSONObject roles = content.optJSONObject("roles");
              Set<String> keys = roles.keySet();
              // Each copy gets its own new id so it does not share a permission row with the file
              // it was copied from.
              String pkId = IdUtil.simpleUUID();
              content.put("pkId",pkId);
              map.put("PK_ID",pkId);
              map.put("PATH",path);
              // A file without isDefaultRole is treated as false.
              map.put("IS_DEFAULT",content.has("isDefaultRole") ? content.getBoolean("isDefaultRole") : false);
              // Role names become one comma-separated string, e.g. roles {"admin":..., "dev":...}
              // gives "admin,dev", in the key set's order.
              map.put("ROLES", CollUtil.join(keys,","));
              map.put("OPERATOR", username);
              // Each map holds the keys PK_ID, PATH, IS_DEFAULT, ROLES and OPERATOR that describe
              // one permission row.
              arrayList.add(map);
              /*更新pkId*/
              FileUtil.syncSave(file,content.toString());
          }
        }
        // Empty when no xwl file was found, in which case no file was rewritten.
        return arrayList;
    }

    /**
     * @Description:删除历史表与原表数据
     **/
    public static void deleteFiles(HttpServletRequest request, List<File> list) {

        // Captured before the hand-off, as in copyFiles.
        String username = WebUtil.fetch(request,"sys.username");

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                PreparedStatement st = null;
                PreparedStatement st1 = null;
                // The history copy selects from the live table, so it must run before the delete
                // below or there would be no row left to copy.
                String hisSql = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OPERATOR,OPERATE_TIME) select PK_ID,?,PATH,?,? from WB_MODULES_PERM where PATH=?";

                String sql = "delete from WB_MODULES_PERM where PATH=?";
                try {
                    connection = DbUtil.getConnection();
                    // Auto-commit is off so the history inserts and the deletes land together or
                    // not at all.
                    connection.setAutoCommit(false);

                    st = connection.prepareStatement(hisSql);
                    st1 = connection.prepareStatement(sql);
                    for (File file : list) {
                       // Files not ending in .xwl have no permission row and add nothing to either
                       // batch.
                       if(file.getName().endsWith(".xwl")){
                           String filePath = FileUtil.getModulePath(file);
                           st.setString(1,"DEL");
                           st.setString(2,username);
                           // Each file gets its own timestamp, taken when its parameters are
                           // bound.
                           st.setTimestamp(3,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                           st.setString(4,filePath);

                           st1.setString(1,filePath);
                           // Both batches get one entry per xwl file, so entry n of each refers to
                           // the same path.
                           st.addBatch();
                           st1.addBatch();
                       }
                    }
                    // History batch runs first for the same reason as the SQL order above.
                    st.executeBatch();
                    st1.executeBatch();
                    // On any exception the commit is skipped, nothing is rolled back explicitly,
                    // and the connection is closed in finally.
                    connection.commit();
                } catch (Exception e) {
                    log.error("删除文件错误:",e);
                } finally {
                    DbUtil.close(st);
                    DbUtil.close(st1);
                    DbUtil.close(connection);
                }
            }
        });
    }


    /**
     * @Description 解压完毕立即写入数据库
     * @File [destPath]
     **/
    public static void uploadFiles(HttpServletRequest request,File destPath) {

        String username = WebUtil.fetch(request,"sys.username");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                PreparedStatement st = null;
                try {

                    /*更新文件WB_MODULES_PERM记录 添加 PK_ID不能为空*/
                    JSONObject content = JsonUtil.readObject(destPath);
                    // The uploaded file gets a fresh id, its default-role flag is cleared and its
                    // roles emptied, so an imported module starts with no roles in the file.
                    String pkId = IdUtil.simpleUUID();
                    content.put("pkId",pkId);
                    content.put("isDefaultRole",false);
                    content.put("roles",new JSONObject());
                    /*更新新增PkId*/
                    FileUtil.syncSave(destPath,content.toString());

                    connection = DbUtil.getConnection();
                    // ROLES and IS_DEFAULT are not set in this insert, so they get whatever the
                    // table provides when omitted.
                    String sql = "insert into WB_MODULES_PERM(PK_ID,PATH,OPERATOR,OPERATE_TIME) values(?,?,?,?)";
                    st = connection.prepareStatement(sql);
                    st.setString(1,pkId);
                    st.setString(2, FileUtil.getModulePath(destPath));
                    st.setString(3,username);
                    st.setTimestamp(4,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                    st.executeUpdate();
                    // Auto-commit is not turned off here, so this commit relies on the connection
                    // settings DbUtil.getConnection returns.
                    connection.commit();
                } catch (Exception e) {
                  log.error("uploadFiles方法保存导入文件到数据库异常:",e);
                } finally {
                    DbUtil.close(st);
                    DbUtil.close(connection);
                }
            }
        });
    }

    /**
     * @Description:移动文件
     * @File [src, folder]
     **/
    public static void moveFiles(HttpServletRequest request, JSONArray src, File folder) throws Exception {

        String username = WebUtil.fetch(request,"sys.username");

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                Connection connection = null;
                PreparedStatement st = null;
                try {
                    connection = DbUtil.getConnection();
                    connection.setAutoCommit(false);

                    // Each entry of src is an absolute path string; every entry is handled and
                    // committed on its own, so an exception part way leaves earlier entries
                    // committed.
                    for (int i = 0; i < src.length(); i++) {
                        File file = new File(src.getString(i));
                        String newPath;
                        // New paths are relative to the module root: moving x.xwl into folder a/b
                        // gives "a/b/x.xwl", while moving it into the root itself gives just
                        // "x.xwl".
                        if (!folder.equals(Base.modulePath)) {
                            String path = FileUtil.getModulePath(folder);
                            newPath = path+"/"+file.getName();
                        }else{
                            newPath = file.getName();
                        }
                        String oldPath = FileUtil.getModulePath(file);

                        /*是文件 更新单条 只移动文件 无需考虑文件夹*/
                        if (oldPath.endsWith(".xwl")) {
                            // Records EDIT with old and new path; roles are copied unchanged into
                            // both the old and new role columns.
                            String hisSql = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OLD_ROLES,OLD_OPERATOR,NEW_PATH,NEW_ROLES,OPERATOR,REMARK,OPERATE_TIME) select PK_ID,?,PATH,ROLES,OPERATOR,?,ROLES,?,?,? from WB_MODULES_PERM where PATH=?";
                            st = connection.prepareStatement(hisSql);
                            st.setString(1,"EDIT");
                            st.setString(2,newPath);
                            st.setString(3,username);
                            st.setString(4,"修改文件路径");
                            st.setTimestamp(5,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                            st.setString(6,oldPath);
                            st.executeUpdate();
                            // Closed before st is reused for the update on the same connection.
                            st.close();

                            String sql = "update WB_MODULES_PERM set PATH=?,OPERATE_TIME=?,OPERATOR=? where PATH=?";
                            st = connection.prepareStatement(sql);
                            st.setString(1,newPath);
                            st.setTimestamp(2,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                            st.setString(3,username);
                            st.setString(4,oldPath);
                            st.executeUpdate();
                        } else {
                            /*更新文件夹(他的字文件也需要更新)*/
                            String hisSql = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OLD_ROLES,OLD_OPERATOR,NEW_PATH,NEW_ROLES,OPERATOR,REMARK,OPERATE_TIME)select PK_ID,?,PATH,ROLES,OPERATOR,replace(PATH,?,?),ROLES,?,?,? from WB_MODULES_PERM where PATH like ?";
                            st = connection.prepareStatement(hisSql);
                            st.setString(1,"EDIT");
                            st.setString(2,oldPath);
                            st.setString(3,newPath);
                            st.setString(4,username);
                            st.setString(5,"修改文件路径");
                            st.setTimestamp(6,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                            st.setString(7,oldPath+"/%");
                            st.executeUpdate();
                            st.close();

                            // replace swaps the old folder prefix for the new one inside each
                            // path, e.g. old "a/old", new "b/old" turns "a/old/m.xwl" into
                            // "b/old/m.xwl".
                            String sql = "update WB_MODULES_PERM set PATH=replace(PATH,?,?),OPERATE_TIME=?,OPERATOR=? where PATH like ?";
                            st = connection.prepareStatement(sql);
                            st.setString(1,oldPath);
                            st.setString(2,newPath);
                            st.setTimestamp(3,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                            st.setString(4,username);
                            st.setString(5,oldPath+"/%");
                            st.executeUpdate();
                        }
                        st.close();
                        // Commit per source entry, after both history and update for that entry
                        // have run.
                        connection.commit();
                    }
                } catch (Exception e) {
                    log.error("移动文件错误:",e);
                } finally {
                    DbUtil.close(st);
                    DbUtil.close(connection);
                }
            }
        });
    }

    /**
     * @Description: 更改文件路径属性
     * @File [newRelPath, oldRelPath, isDir, pkId, isDefaultRole]
     **/
    public static void setProperty(HttpServletRequest request, String newRelPath, String oldRelPath, boolean isDir,
                                   String pkId,boolean isDefaultRole ) throws Exception{

        String userName = WebUtil.fetch(request,"sys.username");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Connection conn = null;
                PreparedStatement pre = null;
                try {
                    conn = DbUtil.getConnection();
                    conn.setAutoCommit(false);
                    // Paths that differ mean a rename; equal paths mean only the default-role flag
                    // can have changed.
                    if (!newRelPath.equals(oldRelPath)) {
                        // One timestamp shared by the history row and the update, so both carry
                        // the same operation time.
                        Timestamp time = cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date());
                        // For a folder, the folder prefix of every descendant row is rewritten
                        // with the same LIKE and replace pattern used in moveFiles.
                        if (isDir) {
                            String hisSql = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OLD_ROLES,OLD_OPERATOR,NEW_PATH,NEW_ROLES,OPERATOR,REMARK,OPERATE_TIME) select PK_ID,?,PATH,ROLES,OPERATOR,replace(PATH,?,?),ROLES,?,?,? from WB_MODULES_PERM where PATH like ?";
                            String sql = "update WB_MODULES_PERM set PATH=replace(PATH,?,?),OPERATE_TIME=?,OPERATOR=? where PATH like ?";

                            pre = conn.prepareStatement(hisSql);

                            pre.setString(1,"EDIT");
                            pre.setString(2,oldRelPath);
                            pre.setString(3,newRelPath);
                            pre.setString(4,userName);
                            pre.setString(5,"修改路径");
                            pre.setTimestamp(6,time);
                            pre.setString(7,oldRelPath+"/%");
                            pre.executeUpdate();
                            pre.close();

                            pre = conn.prepareStatement(sql);
                            pre.setString(1,oldRelPath);
                            pre.setString(2,newRelPath);
                            pre.setTimestamp(3,time);
                            pre.setString(4,userName);
                            pre.setString(5,oldRelPath+"/%");
                            pre.executeUpdate();
                        } else {
                            String hisSql = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OLD_ROLES,OLD_OPERATOR,NEW_PATH,NEW_ROLES,OPERATOR,REMARK,OPERATE_TIME)select PK_ID,?,PATH,ROLES,OPERATOR,?,ROLES,?,?,? from WB_MODULES_PERM where PK_ID=?";

                            String sql = "update WB_MODULES_PERM set PATH=?,OPERATE_TIME=?,OPERATOR=?,IS_DEFAULT=? where PK_ID=?";
                            pre = conn.prepareStatement(hisSql);
                            pre.setString(1,"EDIT");
                            pre.setString(2,newRelPath);
                            pre.setString(3,userName);
                            pre.setString(4,"修改路径");
                            pre.setTimestamp(5,time);
                            pre.setString(6,pkId);
                            pre.executeUpdate();
                            pre.close();

                            pre = conn.prepareStatement(sql);
                            pre.setString(1,newRelPath);
                            pre.setTimestamp(2,time);
                            pre.setString(3,userName);
                            pre.setBoolean(4,isDefaultRole);
                            pre.setString(5,pkId);
                            pre.executeUpdate();
                        }
                    }else{
                        // With an unchanged path, a folder needs no update and the task only
                        // commits; a file has just its IS_DEFAULT flag set, without a history row.
                        if(!isDir){
                            /*修改默认权限*/
                            String sql = "update WB_MODULES_PERM set IS_DEFAULT=? where PK_ID=?";
                            pre = conn.prepareStatement(sql);
                            pre.setBoolean(1,isDefaultRole);
                            pre.setString(2,pkId);
                            pre.executeUpdate();
                        }
                    }
                    // Reached only when no statement threw; one commit covers the history insert
                    // and the update.
                    conn.commit();
                } catch (Exception se) {
                    log.error("修改文件属性错误",se);
                } finally {
                    DbUtil.close(pre);
                    DbUtil.close(conn);
                }
            }
        });
    }

    /**
     * @Description 添加模块记录，保存是否使用默认角色
     * @File [request, pkId, path, isDefaultRole]
     **/
    public static void addModule(HttpServletRequest request, String pkId, String path,boolean isDefaultRole) throws Exception{

        String username = WebUtil.fetch(request,"sys.username");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Connection connection =null;
                PreparedStatement st = null;
                // A plain insert with no history row, since the module is new; ROLES is omitted
                // from the column list.
                String sql = "insert into WB_MODULES_PERM(PK_ID,IS_DEFAULT,PATH,OPERATOR,OPERATE_TIME) values(?,?,?,?,?)";
                try {

                    connection = DbUtil.getConnection();
                    st = connection.prepareStatement(sql);
                    st.setString(1,pkId);
                    st.setBoolean(2,isDefaultRole);
                    st.setString(3,path);
                    st.setString(4, username);
                    st.setTimestamp(5, cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                    st.executeUpdate();
                    // As in uploadFiles, the commit depends on the connection's auto-commit
                    // setting, which is not changed here.
                    connection.commit();
                } catch (Exception e) {
                    // The error is logged twice: with its stack trace through the class logger and
                    // as a message through LogUtil.
                    log.error("",e);
                    LogUtil.error("添加文件保存数据库时异常："+e.getMessage());
                } finally {
                    DbUtil.close(st);
                    DbUtil.close(connection);
                }
            }
        });

    }



    /**
     * Replaces the ROLES string of each listed module path and records the change in the history
     * table under the given operationType.
     */
    public static void setModulesPerm(HttpServletRequest request,String operationType,List<Map<String,Object>> list){
        String userName = WebUtil.fetch(request,"sys.username");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Connection connection =null;
                PreparedStatement st = null;
                PreparedStatement st1 = null;
                try {
                    connection = DbUtil.getConnection();
                    connection.setAutoCommit(false);
                    // NEW_PATH copies PATH, since only roles change; OLD_ROLES is read from the
                    // live row, which is why this batch must run before the update batch.
                    String hisSql  = "insert into WB_MODULES_PERM_HIS(PK_ID,OPERATION_TYPE,OLD_PATH,OLD_ROLES,OLD_OPERATOR,NEW_PATH,NEW_ROLES,OPERATOR,REMARK,OPERATE_TIME) select PK_ID,?,PATH,ROLES,OPERATOR,PATH,?,?,?,? from WB_MODULES_PERM where PATH=?";
                    String sql = "update WB_MODULES_PERM set ROLES=?,OPERATE_TIME=?,OPERATOR=? where PATH=?";

                    st = connection.prepareStatement(hisSql);
                    st1 = connection.prepareStatement(sql);
                    for (Map<String, Object> map : list) {
                        st.setString(1,operationType);
                        // Each map must hold non-null ROLES and PATH values; a missing key throws
                        // NullPointerException, aborting the task before any batch runs.
                        st.setString(2,map.get("ROLES").toString());
                        st.setString(3,userName);
                        st.setString(4,"修改权限信息");
                        st.setTimestamp(5,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                        st.setString(6,map.get("PATH").toString());
                        st.addBatch();


                        st1.setString(1,map.get("ROLES").toString());
                        st1.setTimestamp(2,cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
                        st1.setString(3,userName);
                        st1.setString(4,map.get("PATH").toString());
                        st1.addBatch();
                    }
                    // History batch first so it sees the old roles; then the updates; one commit
                    // covers both.
                    st.executeBatch();
                    st1.executeBatch();
                    connection.commit();
                } catch (Exception e) {
                    // On failure nothing is committed from either batch; the connection is closed
                    // in finally without an explicit rollback.
                    log.error("修改文件权限入库操作异常：",e);
                } finally {
                    DbUtil.close(st);
                    DbUtil.close(st1);
                    DbUtil.close(connection);

                }
            }
        });
    }

}
