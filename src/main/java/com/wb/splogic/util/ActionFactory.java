/*
 * Maps a name such as p_refresh_function_path, compared case-insensitively, to a new instance of
 * its AbstractDpControl implementation. Every call builds a fresh object, so callers share no
 * state through it.
 */
package com.wb.splogic.util;

import com.wb.splogic.FlowEntrustE;
import com.wb.splogic.FunctionDesc;
import com.wb.splogic.GetUserPath;
import com.wb.splogic.ModelCopy;
import com.wb.splogic.ModelCreate;
import com.wb.splogic.PrsFlowListE;
import com.wb.splogic.PrsFlowQ;
import com.wb.splogic.PrsListMainQ;
import com.wb.splogic.PrsListSubQ;
import com.wb.splogic.RefreshFunctionPath;

/**
 * <b>function:工厂模式</b>
 */
public class ActionFactory {
    
    public static AbstractDpControl createAction(String spName) throws Exception{
        // 根据需要访问的sp，返回各自的逻辑实现
        AbstractDpControl result = null;
        // A null name skips all comparisons and yields null.
        if (spName!=null){
            if("p_flow_entrust_e".equalsIgnoreCase(spName)){
        result = new FlowEntrustE();
            }else if("p_prs_flow_list_e".equalsIgnoreCase(spName)){
        result = new PrsFlowListE();
            }else if("p_refresh_function_path".equalsIgnoreCase(spName)){
        result = new RefreshFunctionPath();
        }else if("p_model_copy".equalsIgnoreCase(spName)){
        result = new ModelCopy();
            }else if("p_model_create".equalsIgnoreCase(spName)){
        result = new ModelCreate();
            }else if("p_function_desc".equalsIgnoreCase(spName)){
        result = new FunctionDesc();
            }else if("p_get_user_path".equalsIgnoreCase(spName)){
        result = new GetUserPath();
            }else if("p_prs_flow_q".equalsIgnoreCase(spName)){
        result = new PrsFlowQ();
            }else if("p_prs_list_main_q".equalsIgnoreCase(spName)){
        result = new PrsListMainQ();
            }else if("p_prs_list_sub_q".equalsIgnoreCase(spName)){
        result = new PrsListSubQ();
            }
           
        }
        // Unknown names also return null, so callers must check the result before calling getData.
        return result;
    }
}
