/*
 * Serves configuration values from classpath properties files, loaded through Spring's
 * PropertiesLoaderUtils into one shared static Properties object. The static block loads the
 * default file when the class loads, and getProperty(name) reloads it only if that object is still
 * null. The two-argument overload replaces the shared object with the named file, so later
 * one-argument calls read from that file.
 */
package com.wb.util;

import java.io.IOException;
import java.util.Properties;

import ks.fintech.framework.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class PropKit {

    private static final Logger logger = LoggerFactory.getLogger(PropKit.class);

    private static Properties properties;

    private static final String PROPERTIES_FILE_NAME = "ck-config.properties";

    // 静态初始化
    static {
        try {
            // A load failure is only logged, which leaves properties null so that the first
            // getProperty(name) retries the load.
            properties = PropertiesLoaderUtils.loadAllProperties(PROPERTIES_FILE_NAME);
        } catch (Exception e) {
            logger.error("读取配置文件" + PROPERTIES_FILE_NAME + "失败！" + e.getMessage(), e);
        }
    }

    /**
     * 如果配置文件名变化，需要调用该方法设置。
     * 
     * @param name 配置项名称
     * @param properties_name 配置文件名
     * @return 配置项的值
     */
    public synchronized static String getProperty(String name, String properties_name) throws Exception {
    	String result = null;
    	try {
			properties = PropertiesLoaderUtils.loadAllProperties(properties_name);
	        result =  properties.getProperty(name);
    	} catch (IOException e) {
			throw new Exception("类PropKit的方法getProperty(String name, String properties_name)出现异常：IOException,读取配置文件失败！" + e.getMessage());
		}
		return result;
    }

    /**
     * Description:获取配置信息
     * 
     */
    public static String getProperty(String name) throws Exception {
    	String result = null;
    	try {
	        if (properties == null) {
	        	properties = PropertiesLoaderUtils.loadAllProperties(PROPERTIES_FILE_NAME);
	        }
	        result =  properties.getProperty(name);
	    } catch (IOException e) {
			logger.error("", e);
			throw new Exception("类PropKit的方法getProperty(String name)出现异常：IOException,读取配置文件失败！" + e.getMessage());
	   	}
    	
    	if (StringUtils.isEmpty(result)) {
    		return result;
    	} else {
    		// Properties files are read as ISO-8859-1, so each char is turned back into its byte
    		// and the bytes are decoded as UTF-8, recovering text written to the file in UTF-8.
    		return new String(result.getBytes("ISO-8859-1"), "UTF-8");
    	}
    }
}
