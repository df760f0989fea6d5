/*
 * Collects request values for the {?...?} placeholders of a SQL text into a map that keeps
 * placeholder order. getDate scans each placeholder and splits an optional type prefix from the
 * name. For input parameters it fetches the value from the request and, when enabled, narrows it
 * with filterDataPermission against the current user's allowed values. Output parameters, marked
 * with @ when isCall is true, only have their type names checked and are not put in the map.
 */
package com.wb.splogic;

import cn.hutool.core.collection.CollUtil;

import com.wb.common.DataPermBuffer;
import com.wb.common.Var;
import com.wb.util.DbUtil;
import com.wb.util.StringUtil;
import com.wb.util.WebUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

public class ParamsValMap
{
  public static Map<String, Object> getDate(boolean isCall, String sql, HttpServletRequest request)
    throws Exception
  {
    int index = 1;
    int startPos = 0;int endPos = 0;
    Map<String, Object> paramValMap = new LinkedHashMap<>();

    ArrayList<String> paramValList = null;
    if (Var.debug) {
      paramValList = new ArrayList<>();
    }
    // The loop ends at the first search that finds no further {? or ?}.
    while (((startPos = sql.indexOf("{?", startPos)) > -1) && ((endPos = sql.indexOf("?}", endPos)) > -1))
    {
      // Skipping the two marker characters on each side leaves the inner text, e.g. "{?int.age?}"
      // gives "int.age".
      startPos += 2;
      String param = sql.substring(startPos, endPos);
      endPos += 2;

      String orgParam = param;

      String paraName = null;

      // @ marks an output parameter only for calls; in plain queries it stays part of the name.
      boolean isOutParam = (isCall) && (param.startsWith("@"));
      if (isOutParam) {
        param = param.substring(1);
        int dotPos = param.indexOf('.');
        String typeText;
        
        // Without a dot, an output parameter defaults to the varchar type.
        if (dotPos == -1) {
           typeText = "varchar";
           paraName = param;
        } else {
          typeText = param.substring(0, dotPos);
          paraName = param.substring(dotPos + 1);
         
        }

        // For a type such as "int=10", the name part must be a known field type or an exception is
        // thrown. The value part must parse as an int, otherwise NumberFormatException ends the
        // scan.
        boolean hasSub = typeText.indexOf('=') != -1;
        if (hasSub) {
          Integer typeObj = DbUtil.getFieldType(StringUtil.getNamePart(typeText));
          if (typeObj == null) {
            throw new Exception("Invalid type " + typeText);
          }
          int dataType = typeObj.intValue();
          String defValue = StringUtil.getValuePart(typeText);

          Integer.parseInt(defValue);
        } else {
          Integer typeObj = DbUtil.getFieldType(typeText);
          if (typeObj == null) {
            throw new Exception("Invalid type " + typeText);
          }
          int dataType = typeObj.intValue();
        }

        if (Var.debug)
          paramValList.add(orgParam);
      }
      else {
        int dotPos = param.indexOf('.');
        int type ;
        // For inputs, a prefix that DbUtil.getFieldType does not know counts as part of the name:
        // "x.y" with an unknown "x" is looked up as "x.y".
        if (dotPos == -1) {
           type = Types.VARCHAR;
          paraName = param;
        } else {
          Integer typeObj = DbUtil.getFieldType(param.substring(0, dotPos));
          if (typeObj == null) {
            type = Types.VARCHAR;
            paraName = param;
          } else {
            type = typeObj.intValue();
            paraName = param.substring(dotPos + 1);
          }

        }

        // A repeated name overwrites the earlier value, while the LinkedHashMap keeps the position
        // of its first occurrence.
        Object obj = WebUtil.fetchObject(request, paraName);

        if (Var.filterDataPermission) {
          // Filtering is keyed on the sys.username value fetched from the request.
          String account = WebUtil.fetch(request, "sys.username");
          obj = filterDataPermission(obj, paraName, account);
        }

        if (Var.debug) {
          paramValList.add(StringUtil.toString(obj));
        }
        paramValMap.put(paraName, obj);
      }
      index++;
    }
    return paramValMap;
  }

  /**
   * Filters only names for which DataPermBuffer.exitType is true. A given value is split on commas
   * and cut down to the user's permitted entries, e.g. "A,B,C" with permissions [A,C] gives "A,C".
   * If the user has no permission list, the value becomes null. A null value is replaced by all
   * permitted entries joined with commas, or stays null when there is no list.
   */
  private static Object filterDataPermission(Object paramValue, String paraName, String username)
  {
    if (DataPermBuffer.exitType(paraName)) {
      ArrayList<String> permissionList = DataPermBuffer.getPermissionData(username, paraName);
      if (paramValue != null) {
        List<String> paramValueList = Arrays.asList(ObjectUtils.toString(paramValue).split(","));
        if (permissionList != null) {
          ArrayList<String> newValue = new ArrayList<>();
          for (String pv : paramValueList) {
            if (permissionList.contains(pv))
              newValue.add(pv);
          }
          paramValue = CollUtil.join(newValue, ",");
        } else {
          paramValue = null;
        }
      } else if (permissionList != null) {
        paramValue = CollUtil.join(permissionList, ",");
      }
    }

    return paramValue;
  }
}
