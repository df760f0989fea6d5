/*
 * Copies filter init parameters from web.xml into the sys.whitesFilters variable group, then tells
 * registered observers. webInfo2VarConfig reads web.xml through WhitesUtil. compareAndWriterVar
 * builds one JSON object per filter and stores them with Var.add. load then calls each observer
 * added through attach. The static modify flag decides whether load notifies anyone, and every
 * public method locks on the class.
 */
package com.wb.tool;

import com.wb.common.SysConfigOperator;
import com.wb.common.Var;
import com.wb.util.WhitesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ks.fintech.framework.core.exception.KException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class WebVarOpt {
	
	private static Log log = LogFactory.getLog(WebVarOpt.class);
	
	private static List<VarChangeObserver> observerList = new ArrayList<VarChangeObserver>();
	/**
	 * Starts false, so load notifies no one until webInfo2VarConfig completes without an
	 * exception; no shown code sets it back to false.
	 */
	private static boolean modify = false;
	
	public static synchronized void attach(VarChangeObserver varChangeObserver) {
		observerList.add(varChangeObserver);
    }

    private static void notifyAllObservers() throws KException {
    	if (false == modify) return;
    	
        // If an update throws, the loop stops and later observers are skipped for this call.
        for (VarChangeObserver varChangeObserver : observerList) {
        	varChangeObserver.update();
        }
    }
	
	public static synchronized void load() {
		try {
			notifyAllObservers();
		}catch (Exception e) {
			log.error("notifyAllObservers error", e);
		}
	}
	
	
	public static synchronized void webInfo2VarConfig(){
		try{
			String webFilePath = SysConfigOperator.getRelFilePath(WebVarConstant.WEB_FILE_PATH);
			Map<String, Map<String, String>> filterInfoMap = WhitesUtil.getFilterInfoMap(webFilePath);
			compareAndWriterVar(filterInfoMap);
			// Also reached when compareAndWriterVar returned early without writing anything.
			modify = true;
		}catch(Exception e) {
			log.error("webInfo2VarConfig error", e);
		}finally {
			// Runs even after a failure, but notification still depends on modify from this or an
			// earlier call.
			load();
		}
	}
	
	/**
	 * 改变过滤器过滤内容
	 */
	private static void compareAndWriterVar(Map<String, Map<String, String>> filterInfoMap){
		
		String groupFilterName = WebVarConstant.SYS_VAR + "." + WebVarConstant.FILTER_VARGROUP;

		// A null key set means web.xml gave no filter nodes.
		Set<String> filterKeySet = WhitesUtil.getFilterKeySet(groupFilterName, filterInfoMap);
		if(filterKeySet == null || WhitesUtil.isExistFilterKey(filterKeySet)){// 无filter节点或已存在时直接返回
			return;
		}
		
		JSONObject filters = new JSONObject();
		JSONObject perFilter = new JSONObject();
		
		for(Map.Entry<String, Map<String, String>> entry : filterInfoMap.entrySet()){

			String filterName = entry.getKey();
			Map<String, String> paramMap = entry.getValue();
			
			// Each filter's parameter map is turned into one JSON object and stored under the
			// filter's name.
			perFilter = WhitesUtil.getPerFilterJson(filterName,paramMap) ;

			filters.put(filterName, perFilter);
		}

		// Writes the whole object as a single group, so every filter in web.xml is added in one
		// call.
		Var.add(WebVarConstant.SYS_VAR, WebVarConstant.FILTER_VARGROUP, filters);
		
	}
	
}
