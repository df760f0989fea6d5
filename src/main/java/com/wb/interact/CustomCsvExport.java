/*
 * Streams a JDBC result set to the client as a CSV download. customCsvExport reads the column
 * header tree and the servlet response that must already be stored in varMap under this request.
 * getFileds flattens the tree into its leaf columns and a comma-joined title line, and getKeyNames
 * takes each leaf's field name. generateCsv writes the title line and then one line per row to a
 * numbered temporary file. The file's bytes go out through CustomGridExport.respFile2Client, and
 * the file is deleted afterwards even when writing or sending fails.
 */
package com.wb.interact;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ks.fintech.framework.sql.DbUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCsvExport {
    private String templateFilePath;
    private static final Log LOG = LogFactory.getLog(CustomCsvExport.class);
    private static final byte[] BOM = new byte[]{-17, -69, -65};
    /**
     * Each entry is keyed by the request's toString() and holds "headers", a JSONArray of column
     * objects that may nest through "items", and "response". This class only reads these entries
     * and never removes them.
     */
    public static  ConcurrentHashMap<String, HashMap<String, Object>> varMap = new ConcurrentHashMap<String, HashMap<String, Object>>(16);
    private static CustomCsvExport customCsvExport = new CustomCsvExport();
    /**
     * Holds the last file number handed out. updateAndGet keeps the numbers strictly rising even
     * when the clock repeats or steps back: with last 1000 and a clock of 1000 the next number is
     * 1001.
     */
    private static final AtomicLong LAST_CURRENT = new AtomicLong();

    public static CustomCsvExport getInstance(){
        return customCsvExport;
    }

    private CustomCsvExport() {
    }

    public void customCsvExport(HttpServletRequest request, ResultSet resultSet) throws IOException {
        String realPath = request.getSession().getServletContext().getRealPath("/");
        // The file name is this path with the number and ".csv" appended straight on, so number
        // 1001 gives template/templateCsv1001.csv.
        this.templateFilePath = String.valueOf(realPath) + "wb" + File.separator + "template" + File.separator + "templateCsv";
        File folder = new File(this.templateFilePath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // one number per export, so two exports in the same millisecond write different files
        long current = LAST_CURRENT.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        File file = new File(this.templateFilePath + current + ".csv");
        // The map must contain an entry for this request, or the get on the next line throws
        // NullPointerException.
        HashMap<String, Object> map = varMap.get(request.toString());
        JSONArray headers = (JSONArray) map.get("headers");
        Object[] objects = getFileds(headers);
        JSONArray fileds = (JSONArray) objects[0];
        StringBuilder columnText = (StringBuilder) objects[1];
        String[] keyNames = getKeyNames(fileds);
        HttpServletResponse response = (HttpServletResponse) map.get("response");
        try {
            // generateBody closes the stream, so the file is complete before it is read back whole
            // into memory here.
            generateCsv(resultSet, keyNames, current, this.templateFilePath, columnText);
            CustomGridExport.respFile2Client(FileUtils.readFileToByteArray(file), "data.csv", request, response);
        } finally {
            file.delete();
        }
    }
    
    /**
     * Writes the title line and then the rows. A SQLException from reading the result set is
     * rethrown wrapped in an IOException, which customCsvExport passes to its caller after
     * deleting the file.
     */
    private static void generateCsv(ResultSet resultSet, String[] headers, long current, String templateFilePath, StringBuilder columnText) throws IOException {
        File file = new File(templateFilePath + current + ".csv");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LOG.error("\u521b\u5efa\u6587\u4ef6\u9519\u8bef", e);
            }
        }
        OutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        try {
            CustomCsvExport.generateHeader(bufferedOutputStream, columnText);
            CustomCsvExport.generateBody(bufferedOutputStream, resultSet, headers);
        }
        catch (SQLException e) {
            LOG.info("\u7ed3\u679c\u96c6\u65e0\u8be5\u5b57\u6bb5\u4fe1\u606f");
            // a failed read fails the export, so no cut-off file is sent
            throw new IOException(e);
        }
        catch (IOException e) {
            LOG.error("\u6784\u9020CSV\u9519\u8bef", e);
            throw e;
        }
    }

    /**
     * Writes the BOM bytes, then each title followed by a comma, so titles A,B give the line
     * "A,B,". The line ends with byte 10, a line feed, as every data row does.
     */
    private static void generateHeader(BufferedOutputStream bufferedOutputStream, StringBuilder columnText) throws IOException {
        System.out.println(columnText.toString());
        bufferedOutputStream.write(BOM);
        String[] split;
        for (int length = (split = columnText.toString().split(",")).length, i = 0; i < length; ++i) {
            String s = split[i];
            bufferedOutputStream.write(new StringBuilder(String.valueOf(s)).append(",").toString().getBytes(StandardCharsets.UTF_8));
        }
        bufferedOutputStream.write(10);
    }

    private static void generateBody(BufferedOutputStream bufferedOutputStream, ResultSet resultSet, String[] headers) throws IOException, SQLException{
        int i = 0;
        while (resultSet.next()) {
            ++i;
            for (int length = headers.length, j = 0; j < length; ++j) {
                String header = headers[j];
                String fieldValue;
                try {
                    // Columns are read by label in leaf order, so cell n of each line sits under
                    // title n. When a field is missing from the result set, the exception is
                    // caught below and the cell is left empty.
                    Object value = resultSet.getObject(header);
                    if (value == null) {
                        fieldValue = "";
                    }
                    else if (value instanceof Number) {
                        fieldValue = value.toString();
                    }
                    else if (value instanceof Clob) {
                        fieldValue = DbUtils.getClobString((Clob)value);
                    }
                    else {
                        fieldValue = value.toString();
                    }
                }                catch (Exception e) {
                    LOG.error("\u83b7\u53d6\u503c\u9519\u8bef", e);
                    fieldValue = "";
                }
                // RFC 4180: a value holding a comma, quote or line break is quoted, its quotes doubled
                bufferedOutputStream.write(new StringBuilder(StringEscapeUtils.escapeCsv(fieldValue)).append(",").toString().getBytes(StandardCharsets.UTF_8));
            }
            bufferedOutputStream.write(10);
        }
        LOG.info("\u7ed3\u679c\u96c6\u5171\u6709\uff1a" + i + "\u6761\u6570\u636e");
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
    }

    private String[] getKeyNames(JSONArray fileds) {
        String[] fieldNames = new String[fileds.length()];
        for (int i = 0; i < fileds.length(); ++i) {
            fieldNames[i] = fileds.getJSONObject(i).optString("field");
        }
        return fieldNames;
    }

    /**
     * Slot 0 of leafs is a counter of the deepest level markParents reaches. Removing it
     * afterwards shifts the leaves down, so only the leaf column objects remain, in left-to-right
     * tree order. The method returns those leaves together with their "text" values joined by
     * commas.
     */
    private Object[] getFileds(JSONArray headers) {
        StringBuilder text = new StringBuilder();
        JSONArray leafs = new JSONArray();
        leafs.put(0);
        CustomCsvExport.markParents(leafs, headers, null, 0);
        leafs.remove(0);
        for (int j = leafs.length(), i = 0; i < j; ++i) {
            if (i > 0) {
                text.append(',');
            }
            text.append(leafs.getJSONObject(i).optString("text"));
        }
        Object[] objects = new Object[2];
        objects[0] = leafs;
        objects[1] = text;
        return objects;
    }

    /**
     * Walks the tree depth first and changes the stored column objects in place. Headers
     * [A{items:[B,C]}, D] give the leaves B, C and D, with B and C at y 1. A parent's "child" is
     * overwritten on each pass, so it ends up holding only its last child.
     */
    private static void markParents(JSONArray leafs, JSONArray headers, JSONObject parent, int depth) {
        int j = headers.length();
        leafs.put(0, Math.max(leafs.getInt(0), depth));
        for (int i = 0; i < j; ++i) {
            JSONObject col = headers.getJSONObject(i);
            col.put("y", depth);
            col.put("colspan", -1);
            col.put("rowspan", -1);
            if (parent != null) {
                col.put("parent", parent);
                parent.put("child", col);
            }
            JSONArray items = (JSONArray)col.opt("items");
            if (items != null) {
                CustomCsvExport.markParents(leafs, items, col, depth + 1);
            }
            else {
                leafs.put(col);
            }
        }
    }
}
