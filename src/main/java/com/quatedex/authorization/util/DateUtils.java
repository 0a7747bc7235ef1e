package com.quatedex.authorization.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 获取当前日期
	 * 
	 * @param type
	 *            1：yyyyMMdd，2：yyyy-MM-dd
	 * @return
	 */
	public static String getCurrDate(int type) {
		return getDateFormat(type == 1 ? "yyyyMMdd" : "yyyy-MM-dd");
	}

	/**
	 * 获取当前时间
	 * 
	 * @param type
	 *            1：yyyy-MM-dd HH:mm:ss，其他：yyyyMMddHHmmss
	 * @return
	 */
	public static String getCurrTime(int type) {
		return getDateFormat(type == 1 ? "yyyy-MM-dd HH:mm:ss" : "yyyyMMddHHmmss");
	}

	/**
	 * 按格式获取当前日期
	 * 
	 * @param pattern
	 * @return
	 */
	public static String getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 两个日期相差的天数，endTime早于startTime时为负数
	 * 
	 * @param endTime
	 * @param startTime
	 * @param pattern
	 *            日期格式
	 * @return
	 */
	public static int getTimeBetween(String endTime, String startTime, String pattern) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
		return (int) ChronoUnit.DAYS.between(LocalDate.parse(startTime, formatter), LocalDate.parse(endTime, formatter));
	}
}
