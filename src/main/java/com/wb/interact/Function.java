/*
 * Registers a function for outside calls. Given a non-blank fileName, it runs the P_FUNCTION_DESC
 * procedure and then maps a URL for that name to its data-process .xwl file in UrlBuffer, saving
 * the buffer after the put.
 */
package com.wb.interact;

import com.wb.common.UrlBuffer;
import com.wb.util.DbUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
* 函数相关
*/

public class Function {

	/**
	* 添加供外部调用的函数
	*/
	public static void createFunction(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String functionId = request.getParameter("fileName");
		
		if(StringUtils.isNotBlank(functionId)){
			DbUtil.run(request, "{call P_FUNCTION_DESC({?fileName?},{?OWNER?},{?OBJECT_NAME?},{?moduleTitle?},{?sys.username?},{?@msg?},{?@integer.code?})}", request.getParameter("JNDI_NAME"));
			// For fileName sum the key is /sum and the target is data-process/sum.xwl.
			String key = "/"+functionId;
			
			//如果这个函数id已经存在，直接写入会覆盖原值
			if(UrlBuffer.get(key) != null){
				//加上标记做去重
				UrlBuffer.put(key+"_1", "data-process/" +functionId+".xwl");
				UrlBuffer.save();
			}else{
				UrlBuffer.put(key, "data-process/" +functionId+".xwl");
				UrlBuffer.save();
			}
		}

	}

}
