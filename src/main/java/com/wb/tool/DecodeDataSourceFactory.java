/*
 * Tomcat JDBC pool factory that decrypts flagged configuration values with DESUtils, using the key
 * from DESUtils.getSecert_Key converted from hex, then builds the pool as the stock factory does.
 * Values DESUtils.containsKeyWordEnc does not flag are set back unchanged.
 */
package com.wb.tool;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.sql.DataSource;

import ks.fintech.framework.initEnc.DESUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.XADataSource;

public class DecodeDataSourceFactory extends DataSourceFactory {
    private static Log log = LogFactory.getLog(DecodeDataSourceFactory.class);


    @Override
    public DataSource createDataSource(Properties properties, Context context, boolean XA) throws Exception {
        Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
        Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> next = iterator.next();
            // Every key and value must be a String, or the casts throw ClassCastException; only
            // existing keys are replaced, so no entries are added mid-loop.
            String propertyName = (String) next.getKey();
            String propertyValue = (String) next.getValue();
            getENC(properties,propertyName,propertyValue);
        }

        PoolConfiguration poolProperties = parsePoolProperties(properties);
        // A JNDI lookup runs only when a JNDI name is configured and no DataSource object is set
        // yet.
        if (poolProperties.getDataSourceJNDI() != null && poolProperties.getDataSource() == null) {
            performJNDILookup(context, poolProperties);
        }
        // The XA flag picks the XADataSource variant; createPool then builds the pool right away,
        // before the data source is returned.
        org.apache.tomcat.jdbc.pool.DataSource dataSource = XA ? new XADataSource(poolProperties) : new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
        dataSource.createPool();
        return dataSource;
    }

    private static Properties getENC(Properties properties, String propertyName, String propertyValue) throws Exception {
        if(DESUtils.containsKeyWordEnc(propertyValue)){
            String secondValue = DESUtils.Decrypt(propertyValue.substring(4,propertyValue.length()-1), DESUtils.hex2byte(DESUtils.getSecert_Key()));
            log.info("ENC加密");
            properties.setProperty(propertyName, secondValue);
        } else {
            properties.setProperty(propertyName, propertyValue);
        }
        return properties;
    }
}
