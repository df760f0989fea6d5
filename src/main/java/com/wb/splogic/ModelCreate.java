/*
 * Builds the field definitions of a report form from its designer rows. getData first counts the
 * WB_FORM_DESIGNER header joined to its detail rows for iReportId, then reads the detail rows in
 * POS order. createFromDesignerMap turns each row into a map, and getJsonData renders each map as
 * an object-literal text whose shape depends on CONTROL_TYPE. getData then wraps those texts in a
 * UNION ALL query, so they come back as a ResultSet with one JSON column. The caller gets a map
 * holding O_RETURN_CODE, O_RETURN_MSG and, on success, that ResultSet under result.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelCreate extends AbstractDpControl {
    private static final Logger logger = LoggerFactory.getLogger(ModelCreate.class);

    /**
     * Reads iReportId from the map returned by SPUtils.checkMap and runs every query on one
     * connection taken for jndi. Exceptions raised inside the try are logged and turned into
     * O_RETURN_CODE -1 with a generic message. Code 0 is reported even when no field text was
     * built, and in that case result stays null.
     */
    @Override
    public Object getData(HttpServletRequest request, Map<String, Object> params, String jndi) throws Exception{
        HashMap<String, Object> map = new HashMap<>();
        Map<String, Object> json = SPUtils.checkMap(params);
        Connection conn =null;
        ResultSet result = null ;
        try{
            conn = DbUtil.getConnection(request,jndi);
            // Registers the open connection on the request under a new id from SysUtil.getId.
            // getData itself only resets auto-commit on it in the finally block.
            WebUtil.setObject(request, SysUtil.getId(), conn);

            // 判断是否有配置的数据
            StringBuilder sql1 = new StringBuilder();
            // The inner join counts only detail rows whose report_id also has a header row, so a
            // header with no detail rows, or detail rows with no header, both count 0.
            sql1.append("select count(*)  from wolf.WB_FORM_DESIGNER a inner join wolf.WB_FORM_DESIGNER_DETAIL b on a.report_id = b.report_id where a.report_id = ?");
            int count = 0;
            count = SPUtils.executeQueryCount(conn, sql1.toString(), new Object[] {json.get("iReportId") });
            // Zero means no template, so the method returns code -1 before building anything; the
            // finally block still runs on this path.
            if(count == 0){
                map.put("O_RETURN_CODE", -1);
                map.put("O_RETURN_MSG","未找到配置的报表模板！");
                logger.debug("未找到配置的报表模板！REPORT_ID【{}】",json.get("iReportId"));
                return map;
            }

            // 1.根据REPORT_ID获取 配置文件
            String getFromDesignerSql = "select CONTROL_TYPE,COL_ID,IS_NULL,COL_NAME,TOOLTIP,COL_SPAN,COMBO_STORE,POS from wolf.WB_FORM_DESIGNER_DETAIL a\r\n" +
                    "     where a.report_id = ? order by a.pos";
            // Rows arrive sorted by POS, and that order is carried through the list and into N of
            // the final query.
            ResultSet getFromDesigner = SPUtils.executeQuery(request, conn, getFromDesignerSql, new Object[]{json.get("iReportId")});
            List<Map<String, Object>> createFromDesignerList = createFromDesignerMap(getFromDesigner);

            // 2.生成JSON数据
            if (createFromDesignerList.size() > 0){
                // getJsonData returns exactly one entry per designer map, so index i matches row
                // position; a row with an unhandled control type contributes an empty string.
                List<String> jsonData = getJsonData(createFromDesignerList);
                if(jsonData.size() > 0){
                    StringBuffer jsonDataSql = new StringBuffer("select JSON from (");
                    // Each definition becomes one literal row with its place, e.g. two fields give
                    // "select JSON from (select 'f1' as JSON, 0 as N from dual union all select
                    // 'f2' as JSON, 1 as N from dual ) t order by N". UNION ALL keeps identical
                    // definitions, and the order by keeps the POS order.
                    for (int i = 0; i < jsonData.size(); i++) {
                        // The first select gets no separator and later ones are joined with union
                        // all. Each appended piece ends in a space, so the keywords stay apart.
                        if(i > 0)
                            jsonDataSql.append("union all ");
                        // 单引号转义，避免破坏 SQL 字符串字面量
                        jsonDataSql.append("select '" + jsonData.get(i).replace("'", "''") + "' as JSON, " + i + " as N from dual ");
                    }
                    // Closes the derived table; the alias t and order by N make the row order
                    // follow the list index.
                    jsonDataSql.append(") t order by N");
                    // The ResultSet is handed back to the caller inside map under result.
                    result = SPUtils.executeQuery(request,conn,jsonDataSql.toString());
                }
            }

            map.put("O_RETURN_CODE", 0);
            map.put("O_RETURN_MSG","执行成功");
            map.put("result", result);
        }catch(Exception e){
            // The full stack trace goes to slf4j and only the message goes to LogUtil. The caller
            // sees just the generic failure text, and result is not set.
            logger.error("",e);
            LogUtil.error(e.getMessage());
            map.put("O_RETURN_CODE",-1);
            map.put("O_RETURN_MSG","执行失败！");
        } finally {
            if (conn != null){
                // Runs on every exit path that obtained a connection, including the early return
                // when the count is 0.
                conn.setAutoCommit(true);
            }
        }

        return map;
    }

    /**
     * Turns each designer map into one object-literal string, keeping list order. Every handled
     * type starts with appScope:app, an xtype chosen by controlType and itemId from colId. It then
     * adds allowBlank, fieldLabel from colName, emptyText when tooltip is non-empty and, except
     * for hidden fields, width and colspan when colSpan is 2.
     */
    private List<String> getJsonData(List<Map<String, Object>> createFromDesignerList) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> DesignerMap: createFromDesignerList) {
            StringBuffer buffer = new StringBuffer();


            // Example: controlType "1", colId "NAME", isNull "0", colName "Name" and colSpan 2
            // give {appScope:app,xtype:"textfield",itemId: "NAME",allowBlank:false,fieldLabel:
            // "Name",width:618,colspan:2}. A controlType outside "1" to "9" and "a" matches no
            // branch and leaves the buffer empty.
            if ("1".equals(DesignerMap.get("controlType")))
                {
                    //单行输入框
                    buffer.append("{appScope:app,xtype:\"textfield\",itemId: \"");
                    buffer.append(DesignerMap.get("colId"));
                    buffer.append("\",allowBlank:");
                    // Only the exact string "1" allows blanks; null or any other IS_NULL value
                    // gives allowBlank:false.
                    if("1".equals(DesignerMap.get("isNull")))
                        buffer.append("true");
                    else
                        buffer.append("false");
                    buffer.append(",fieldLabel: \"");
                    buffer.append(DesignerMap.get("colName"));
                    buffer.append("\"");
                    // Null and empty tooltips both leave emptyText out.
                    if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                        buffer.append(",emptyText:\"");
                        buffer.append(DesignerMap.get("tooltip"));
                        buffer.append("\"");
                    }
                    // colSpan always holds an Integer here, because getInt in
                    // createFromDesignerMap maps SQL NULL to 0. So a NULL COL_SPAN, and any value
                    // other than 2, keeps the default width.
                    if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 )
                    {
                        // The wider width is always emitted together with colspan:2.
                        buffer.append(",width:618");
                        buffer.append(",colspan:2");
                    }

                    buffer.append("}");
                }

                    else if ("2".equals(DesignerMap.get("controlType")))
                    {
                       //多行输入框
                        buffer.append("{appScope:app,xtype:\"textarea\",itemId: \"");
                        // The branches for types "2", "3", "4", "7", "8" and "9" repeat this
                        // text-field layout and differ only in the xtype string.
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 )
                        {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                            buffer.append("}");
                    }

                    else if ("3".equals(DesignerMap.get("controlType")))
                    {
                        //数字输入框
                        buffer.append("{appScope:app,xtype:\"numberfield\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("4".equals(DesignerMap.get("controlType")))
                    {
                        //日期控件
                        buffer.append("{appScope:app,xtype:\"stringdatefield\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("5".equals(DesignerMap.get("controlType")))
                    {
                        //下拉选择框
                        buffer.append("{appScope:app,xtype:\"combo\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        // comboStore is inserted without quotes, so COMBO_STORE must hold an
                        // expression that is valid as it stands inside the literal; a null value
                        // is appended as the text null.
                        buffer.append("\",store:");
                        buffer.append(DesignerMap.get("comboStore"));
                        buffer.append(",commaSeparated:\",\"");
                        buffer.append(",multiSelect:false,allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("6".equals(DesignerMap.get("controlType")))
                    {
                        // Same as type "5" except for multiSelect:true; both combo types set
                        // commaSeparated to a comma.
                        buffer.append("{appScope:app,xtype:\"combo\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",store:");
                        buffer.append(DesignerMap.get("comboStore"));
                        buffer.append(",commaSeparated:\",\"");
                        buffer.append(",multiSelect:true,allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 )
                        {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("7".equals(DesignerMap.get("controlType")))
                    {
                        //弹出单选框
                        buffer.append("{appScope:app,xtype:\"yybpicker\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("8".equals(DesignerMap.get("controlType")))
                    {
                        // 弹出多选框
                        buffer.append("{appScope:app,xtype:\"yybpickermul\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("9".equals(DesignerMap.get("controlType")))
                    {
                        //附件上传
                        buffer.append("{appScope:app,xtype:\"filefield\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        if ( (DesignerMap.get("colSpan")) !=  null  &&  Integer.parseInt(DesignerMap.get("colSpan").toString()) == 2 ) {
                            buffer.append(",width:618");
                            buffer.append(",colspan:2");
                        }
                        buffer.append("}");
                    }

                    else if ("a".equals(DesignerMap.get("controlType")))
                    {
                        //隐藏域
                        buffer.append("{appScope:app,xtype:\"hidden\",itemId: \"");
                        buffer.append(DesignerMap.get("colId"));
                        buffer.append("\",allowBlank:");
                        if("1".equals(DesignerMap.get("isNull")))
                            buffer.append("true");
                        else
                            buffer.append("false");
                        buffer.append(",fieldLabel: \"");
                        buffer.append(DesignerMap.get("colName"));
                        buffer.append("\"");
                        if ( DesignerMap.get("tooltip") != null &&  !"".equals(DesignerMap.get("tooltip"))){
                            buffer.append(",emptyText:\"");
                            buffer.append(DesignerMap.get("tooltip"));
                            buffer.append("\"");
                        }
                        // A null COMBO_STORE leaves value out, while an empty string still
                        // produces value:"".
                        if (DesignerMap.get("comboStore") != null ) {
                            buffer.append(",value:\"");
                            buffer.append(DesignerMap.get("comboStore"));
                            buffer.append("\"");
                        }
                        buffer.append("}");
                    }
            // Added even when no branch matched, which keeps list positions aligned with designer
            // rows.
            list.add(buffer.toString());
        }
        return list;
    }

    /**
     * Copies each cursor row into a HashMap with camel-case keys, reading the ResultSet to its end
     * in cursor order. String columns keep SQL NULL as null, while COL_SPAN and POS, read through
     * getInt, become 0 for NULL.
     */
    private List<Map<String, Object>> createFromDesignerMap(ResultSet getFromDesigner) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        while (getFromDesigner.next()){
            HashMap<String, Object> getFromDesignerMap = new HashMap<>();
            String controlType =getFromDesigner.getString("CONTROL_TYPE");
            getFromDesignerMap.put("controlType",controlType) ;
            String colId = getFromDesigner.getString("COL_ID");
            getFromDesignerMap.put("colId",colId);
            String isNull =getFromDesigner.getString("IS_NULL");
            getFromDesignerMap.put("isNull",isNull);
            String colName =getFromDesigner.getString("COL_NAME");
            getFromDesignerMap.put("colName",colName);
            String tooltip =getFromDesigner.getString("TOOLTIP");
            getFromDesignerMap.put("tooltip",tooltip);
            int colSpan =getFromDesigner.getInt("COL_SPAN");
            getFromDesignerMap.put("colSpan",colSpan);
            String comboStore =getFromDesigner.getString("COMBO_STORE");
            getFromDesignerMap.put("comboStore",comboStore);
            int pos =getFromDesigner.getInt("POS");
            getFromDesignerMap.put("pos",pos);
            list.add(getFromDesignerMap);
        }
        return list;
    }

}
