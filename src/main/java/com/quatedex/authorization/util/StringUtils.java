package com.quatedex.authorization.util;

/**
 * 字符串工具类，isBlank、isNotBlank等方法由commons-lang提供
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

}
