/*
 * Picks a paging handler for the database behind a JNDI name. It opens a connection, reads the
 * product name from its metadata, maps that to an RDTypeEnum and asks PageHandlerFactory for the
 * matching handler.
 */
package com.wb.util;

import com.wb.controls.page.PageHandler;
import com.wb.controls.page.PageHandlerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import ks.fintech.framework.core.exception.KException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbPageUtil {

	private static Log log = LogFactory.getLog(DbPageUtil.class);

	private static RDTypeEnum getDbType(Connection connection) throws Exception {
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			String dbName = metaData.getDatabaseProductName();
			return RDTypeEnum.getRdTypeFromDbName(dbName);
		} catch (Exception e) {
			log.error("error", e);
			throw new KException("error", e);
		} finally {
			// The connection is closed here in every case, so getPageHandler hands over a
			// connection it never closes itself.
			DbUtil.close(connection);
		}
	}

	@SuppressWarnings({"rawtypes"})
	public static PageHandler getPageHandler(String jndi) throws Exception {
		RDTypeEnum dbType = getDbType(DbUtil.getConnection(jndi));
		return PageHandlerFactory.createPageHandler(dbType);
	}

}
