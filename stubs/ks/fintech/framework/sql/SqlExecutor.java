// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import ks.fintech.framework.core.exception.KRuntimeException;

/**
 * Runs SQL over a DataSource (bean "sqlExecutor"), one connection per call. The values are the
 * statement's ? parameters in order; null means none. A row is a map keyed by the column label in
 * upper case, as Oracle gives it, in select order. SQL errors throw KRuntimeException.
 */
public class SqlExecutor {
	private final DataSource dataSource;

	public SqlExecutor(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The first row, or null when there is none.
	 */
	public Map<String, Object> queryMap(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection()) {
			List<Map<String, Object>> rows = query(conn, sql, params, 1, null);
			return rows.isEmpty() ? null : rows.get(0);
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/**
	 * All rows, an empty list when there are none.
	 */
	public List<Map<String, Object>> queryMapList(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection()) {
			return query(conn, sql, params, 0, null);
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/**
	 * Runs an insert, update or delete and returns the count of rows changed.
	 */
	public int update(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection(); PreparedStatement st = prepare(conn, sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/**
	 * Reads up to maxRows rows (0: all) on the given connection, which stays open. When columns
	 * is not null the upper-case column labels are added to it.
	 */
	static List<Map<String, Object>> query(Connection conn, String sql, Object[] params, int maxRows,
			List<String> columns) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement st = prepare(conn, sql, params)) {
			st.setMaxRows(maxRows);
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				String[] names = new String[count];
				for (int i = 0; i < count; i++) {
					names[i] = meta.getColumnLabel(i + 1).toUpperCase(Locale.ROOT);
				}
				if (columns != null) {
					columns.addAll(Arrays.asList(names));
				}
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 0; i < count; i++) {
						row.put(names[i], rs.getObject(i + 1));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		try {
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					st.setObject(i + 1, params[i]);
				}
			}
			return st;
		} catch (SQLException e) {
			st.close();
			throw e;
		}
	}

	static KRuntimeException error(String sql, SQLException e) {
		return new KRuntimeException(e.getMessage() + ", sql: " + sql, e);
	}
}
