/*
 * Shared constants for the configuration name, file formats and database types, plus a helper that
 * finds the web application root from where this class was loaded.
 */
package com.quatedex.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Globals {
  public static final String LOGFILE = "classpath:log4j.properties";
  public static final String CONFIGFILE="author";
  
  public static final String FILE_FORMAT_DELIMITER = "delimiter"; 
  public static final String FILE_FORMAT_FIXED = "fixed";         
  
  public static final String DB_TYPE_SQLSERVER = "SqlServer";
  public static final String DB_TYPE_ORACLE = "Oracle";
  public static final String DB_TYPE_POSTGRESQL = "PostgreSql";
  public static final String DB_TYPE_MYSQL = "MySql";
  
  public static Map<String, String> typeMap=new HashMap<>();
  
  public static String getRootPath(){
      String classPath=Globals.class.getResource("").getPath();
      String rootPath="";
      // In a jar the path looks like file:/opt/app/WEB-INF/lib/x.jar!/com/quatedex/common/; on /
      // systems, removing file: and cutting at the last /WEB-INF/lib leaves /opt/app, with %20
      // left as is.
      if(classPath.contains(".jar")){
        if("\\".equals(File.separator)){
          classPath = classPath.replace("file:/", "");
          return classPath.substring(0,classPath.lastIndexOf("/WEB-INF/lib"));
        }else if("/".equals(File.separator)){
          classPath = classPath.replace("file:", "");
          return classPath.substring(0,classPath.lastIndexOf("/WEB-INF/lib"));
        }
      }
      //根据当前类的绝对路径，按照系统类型截取出WEB-INF/classes之前的根目录
      if("\\".equals( File.separator)){  
          // Drops the leading slash of a Windows path: /C:/app/WEB-INF/classes/... becomes C:/app
          // and then C:\app.
          rootPath  = classPath.substring(1,classPath.indexOf("/WEB-INF/classes"));  
          rootPath = rootPath.replace("/", "\\").replaceAll("%20", " ");
      }else if("/".equals( File.separator)){  
          rootPath  =  classPath.substring(0,classPath.indexOf("/WEB-INF/classes"));  
          rootPath = rootPath.replace("\\", "/").replaceAll("%20", " ");
      }
      return rootPath;
  }
}
