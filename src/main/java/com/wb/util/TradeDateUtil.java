package com.wb.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @className	： TradeDateUtil
 * @description	： 获取日期相关
 */
public class TradeDateUtil {
  /**
   *
   * @methodName      : getPrevTradeDate
   * @description     : 获取前一交易日
   * @return			：String yyyyMMdd
   */
  public static String getPrevTradeDate() {
	  // Takes one trading day back from today's date, formatted as yyyyMMdd.
	  return getTradeDate(DateUtil.format(new Date(), "yyyyMMdd"), -1);
  }

  /**
   * @methodName      : getNowTradeDate
   * @description     : 获取当前日期
   * @return			：String yyyyMMdd
   */
  public static String getNowTradeDate() {
	  return DateUtil.format(new Date(), "yyyyMMdd");
  }

  /**
   * @methodName      : getTradeDate
   * @description     : 根据当前日期，获取 step 个交易日的日期
   * @param current
   * @param step
   * @return			：String
   */
  public static String getTradeDate(String current, int step) {
	  // Delegates to the database function wolf.f_get_tradedate with the date and step. Returns
	  // null when no row comes back. Any failure, including getting a connection, is rethrown
	  // inside a RuntimeException.
	  try {
		  Connection conn = null;
		  PreparedStatement st = null;
		  ResultSet rs = null;
		  String tradeDate = null;
		  String sql = "select wolf.f_get_tradedate(?,?) as tradeDate from dual ";
		  try {
			  conn = DbUtil.getConnection();
			  st = conn.prepareStatement(sql);
			  st.setString(1, current);
			  st.setInt(2, step);
			  rs = st.executeQuery();
			  if(rs.next()) tradeDate = rs.getString("tradeDate");
		  } finally {
			  DbUtil.close(rs);
			  DbUtil.close(st);
			  DbUtil.close(conn);
		  }
		  return tradeDate;
	  } catch(Throwable e) {
		  throw new RuntimeException(e);
	  }
  }

  /**
   * @methodName      : getNowYearFirstDay
   * @description     : 	获取当年的第一天
   * @return String yyyyMMdd
   */
  public static String getNowYearFirstDay() {
	  // SimpleDateFormat is not thread-safe, so each call builds its own.
	  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

	  Calendar cyf = Calendar.getInstance();
	  // Adding 0 years leaves the date as it is. Day of year 1 then gives yyyy0101 of the current
	  // year.
	  cyf.add(Calendar.YEAR, 0);
	  cyf.set(Calendar.DAY_OF_YEAR, 1);

	  return format.format(cyf.getTime());

  }

  /**
   * @methodName      : getNowYMonthFirstDay
   * @description     : 	获取当月的第一天
   * @return String yyyyMMdd
   */
  public static String getNowYMonthFirstDay() {
	  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	  Calendar c = Calendar.getInstance();
	  c.add(Calendar.MONTH,0);
	  c.set(Calendar.DAY_OF_MONTH,1);
	  String first = format.format(c.getTime());
	  return first;

  }
  
  /**
   * @methodName      : getBeforeMonthfirstDay
   * @description     : 获取前一个月的第一天
   * @return String yyyyMMdd
   */
  public static String getBeforeMonthfirstDay(){
	  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	  Calendar c = Calendar.getInstance();
	  // The month is moved back before the day is set to 1. On any January day, the result is the
	  // first of December of the previous year.
	  c.add(Calendar.MONTH, -1);
	  c.set(Calendar.DAY_OF_MONTH,1);
	  String first = format.format(c.getTime());
	  return first;
  }
  
  /**
   * @methodName      : getBeforeMonthEndDay
   * @description     : 获取前一个月的最后一天
   * @return String yyyyMMdd
   */
  public static String getBeforeMonthEndDay(){
	  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
	  Calendar c = Calendar.getInstance();
	  // The order matters. Moving to day 1 first and then back one day lands on the previous
	  // month's last day, whether it has 28, 29, 30 or 31 days.
	  c.set(Calendar.DAY_OF_MONTH,1);
	  c.add(Calendar.DATE, -1);//当前月第一天减一天，就是上个月最后一天
	  return format.format(c.getTime());
  }

  /**
   * @methodName      : getNowYFirstMonth
   * @description     : 获取当年第一个月yyyyMM形式
   * @return           ：String yyyyMM
   */
  public static String getNowYFirstMonth() {
	  return DateUtil.format(new Date(), "yyyy") + "01";
  }
  
  /**
   * @methodName      : getNowMonth
   * @description     : 获取当前月yyyyMM形式
   * @return           ：String yyyyMM
   */
  public static String getNowMonth() {
	  return DateUtil.format(new Date(), "yyyyMM");
  }
  
  /**
   * @methodName      : getBeforeMonth
   * @description     : 获取前一月yyyyMM
   * @return           ：String 
   */
  public static String getBeforeMonth() {
	  Calendar cal = Calendar.getInstance();
	  cal.setTime(new Date());
	  // Calendar clamps the day, so the 31st moved back one month lands on the last day of the
	  // shorter month. The month is therefore still the previous one, and January gives December
	  // of the previous year.
	  cal.add(Calendar.MONTH, -1);
	  return DateUtil.format(cal.getTime(), "yyyyMM");
  }
  
}
