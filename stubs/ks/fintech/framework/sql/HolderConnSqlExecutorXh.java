// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL on a connection the caller holds; the caller also closes it.
 */
public class HolderConnSqlExecutorXh {
	private final Connection conn;

	public HolderConnSqlExecutorXh(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Runs the query with its ? parameters (null: none) and returns "rows", the rows as
	 * SqlExecutor gives them, and "columns", the upper-case column labels in select order.
	 * SQL errors throw KRuntimeException.
	 */
	public Map<String, Object> queryMapListResult(String sql, Object... params) {
		List<Map<String, Object>> rows;
		List<String> columns = new ArrayList<String>();
		try {
			rows = SqlExecutor.query(conn, sql, params, 0, columns);
		} catch (SQLException e) {
			throw SqlExecutor.error(sql, e);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("columns", columns);
		result.put("rows", rows);
		return result;
	}
}
