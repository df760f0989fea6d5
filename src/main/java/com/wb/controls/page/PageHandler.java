package com.wb.controls.page;

/**
 * Pages a query for one database type: wraps the query so that it returns one page of its rows.
 * The page's bounds are SQL parameters, bound after the query's own parameters, in the order
 * getPageParams gives them.
 */
public interface PageHandler {
	/**
	 * The query limited to one page; it ends with two "?" for the page's bounds.
	 */
	String getPageSql(String sql);

	/**
	 * The values of the page's two parameters.
	 * 
	 * @param start the number of rows to skip (0 for the first page)
	 * @param limit the number of rows of the page
	 */
	Object[] getPageParams(long start, long limit);
}
