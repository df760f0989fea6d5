/*
 * Druid data source factory that, before building the pool, decrypts each property value
 * DESUtils.containsKeyWordEnc flags, using the hex-decoded key from DESUtils.getSecert_Key, stores
 * the plain text back under the same key, and configures a new DruidDataSource from the result.
 */
package com.wb.tool;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import ks.fintech.framework.initEnc.DESUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DecodeDruidDataSourceFactory extends DruidDataSourceFactory {
    private static Log log = LogFactory.getLog(DecodeDruidDataSourceFactory.class);


    @Override
    protected DataSource createDataSourceInternal(Properties properties) throws Exception {
        Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
        Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> next = iterator.next();
            // Every key and value must be a String, or the casts throw ClassCastException; only
            // existing keys are replaced.
            String propertyName = (String) next.getKey();
            String propertyValue = (String) next.getValue();
            getENC(properties, propertyName, propertyValue);
        }
        DruidDataSource dataSource = new DruidDataSource();
        config(dataSource, properties);
        return dataSource;
    }

    private static Properties getENC(Properties properties, String propertyName, String propertyValue) throws Exception {
        if(DESUtils.containsKeyWordEnc(propertyValue)){
            // Drops the first four characters and the last one, so a ten-character value passes on
            // only its middle five.
            String secondValue = DESUtils.Decrypt(propertyValue.substring(4,propertyValue.length()-1), DESUtils.hex2byte(DESUtils.getSecert_Key()));
            log.info("ENC加密");
            properties.setProperty(propertyName, secondValue);
        } else {
            properties.setProperty(propertyName, propertyValue);
        }
        return properties;
    }
}
