package com.wb.controls.page;

import com.wb.util.RDTypeEnum;

/**
 * Gives the page handler of a database type.
 */
public class PageHandlerFactory {
	/**
	 * The handler for dbType. UNKNOWN (or null) gets the SQL:2008 OFFSET ... FETCH form, which also
	 * suits MariaDB.
	 */
	public static PageHandler createPageHandler(RDTypeEnum dbType) {
		if (dbType == null) {
			return new StandardPageHandler();
		}
		switch (dbType) {
		case ORACLE:
			return new OraclePageHandler();
		case MYSQL:
			return new MySqlPageHandler();
		case POSTGRESQL:
		case NETEZZA:
			return new LimitOffsetPageHandler();
		default:
			return new StandardPageHandler();
		}
	}

	/**
	 * Oracle: ROWNUM around the query; adds the column RN_ to each row.
	 */
	static class OraclePageHandler implements PageHandler {
		public String getPageSql(String sql) {
			return "select * from (select T_.*, ROWNUM RN_ from (" + sql
					+ ") T_ where ROWNUM <= ?) P_ where RN_ > ?";
		}

		public Object[] getPageParams(long start, long limit) {
			return new Object[] { start + limit, start };
		}
	}

	/**
	 * MySQL: LIMIT offset, count.
	 */
	static class MySqlPageHandler implements PageHandler {
		public String getPageSql(String sql) {
			return sql + " limit ?, ?";
		}

		public Object[] getPageParams(long start, long limit) {
			return new Object[] { start, limit };
		}
	}

	/**
	 * PostgreSQL and Netezza: LIMIT count OFFSET offset.
	 */
	static class LimitOffsetPageHandler implements PageHandler {
		public String getPageSql(String sql) {
			return sql + " limit ? offset ?";
		}

		public Object[] getPageParams(long start, long limit) {
			return new Object[] { limit, start };
		}
	}

	/**
	 * SQL:2008: OFFSET offset ROWS FETCH NEXT count ROWS ONLY.
	 */
	static class StandardPageHandler implements PageHandler {
		public String getPageSql(String sql) {
			return sql + " offset ? rows fetch next ? rows only";
		}

		public Object[] getPageParams(long start, long limit) {
			return new Object[] { start, limit };
		}
	}
}
