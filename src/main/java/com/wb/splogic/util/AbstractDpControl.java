package com.wb.splogic.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <b>function:</b> 逻辑抽象类
 */
public abstract class AbstractDpControl {
    
    /**
      * <b>function:</b> 所有新写的逻辑都必须重写以下方法
     */
    public abstract Object getData(HttpServletRequest request,Map<String, Object> params,
            String jndi) throws Exception;
}
