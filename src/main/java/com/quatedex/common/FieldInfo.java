/*
 * Turns configured field layouts into lookup tables and uses them to pull named values out of
 * records. init() runs loadField() once. loadField() scans every configuration section and, for
 * each section with a fieldCount, parses FIELD.1 to FIELD.n into FieldItem entries stored in
 * fileTypeMap under the section name. getRecord() then chooses the parser by that section's
 * format. The configuration must be loaded before init(), and init() must run before any record
 * call.
 */
package com.quatedex.common;

import com.quatedex.authorization.util.StringUtils;
import com.quatedex.util.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * as 模板内容：
 * [router]
format=delimiter   /* 文件格式 : fixed--定位文件; delimiter--分隔符文件 
fieldCount=11     //配置文件里 FIELD.X配置项的最大数量
*字段item 的生成方式：
*定位文件的字段格式： switch,5,1
*分隔符文件字段的格式
*
FIELD.1=0,flag
FIELD.2=1,eventyype
FIELD.3=2,time,20                  
FIELD.4=3,applyForm
FIELD.5=4,switchorder
FIELD.6=5,user
FIELD.7=6,email
FIELD.8=7,switchid
FIELD.9=8,startcommand
FIELD.10=9,fastmands
FIELD.11=10,endcommand               

 * *
 */
public class FieldInfo {
    private Map fileTypeMap = null;
    private static boolean initilized = false;
    private static boolean instancelized = false;
    private static FieldInfo fieldInfo;
    Logger log=Logger.getLogger(FieldInfo.class);

    public static FieldInfo instance() {
        if (false == instancelized) {
            fieldInfo = new FieldInfo();
            instancelized = true;
        }
        return fieldInfo;
    }

    public boolean init() throws Exception {
        if (initilized) {
            return true;
        }
        // The flag is set before loading, so later init calls return true without reloading;
        // loadField itself always reports true.
        initilized = true;
        return loadField();
    }
    public boolean loadField() {
        Map sectionMap=Configuration.instance().getSectionsMap();
        Iterator entries = sectionMap.entrySet().iterator();
        fileTypeMap = new HashMap();
        String strSection = ""; // 配置文件中的节名称
        String strFieldItem = ""; // 字段配置字符串
        String strFormat = ""; // 文件格式
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            LinkedList lnkField = new LinkedList();
            strSection = (String)entry.getKey();
            String strFieldCnt = Configuration.instance().GetParameter(strSection, "fieldCount");
            strFormat = Configuration.instance().GetParameter(strSection, "format");
            // Sections with no fieldCount get no entry, so record lookups for them find no field
            // list.
            if (strFieldCnt != null && strFieldCnt.trim().length() > 0) {
                for (int i = 0; i < Integer.valueOf(strFieldCnt); i++) {
                    strFieldItem = Configuration.instance().GetParameter(strSection, "FIELD." + (i + 1));
                    // A blank FIELD.n is warned about and skipped, so the list can hold fewer
                    // items than fieldCount; fieldCount=3 with only FIELD.1 and FIELD.3 set yields
                    // two items.
                    if(StringUtils.isBlank(strFieldItem)){
                        log.warn("配置文件中，FIELD."+(i+1)+"值未配置，或者FIELD数量小于fieldCount配置的值，请检查FileMonitor.ini文件");
                        continue;
                    }
                    String[] arrItem = strFieldItem.split(",");
                    FieldItem fieldItem = new FieldItem();
                    if (strFormat.equals(Globals.FILE_FORMAT_DELIMITER)) {
                        // fieldItem ==> 0,flag
                        fieldItem.fieldSeq = arrItem[0];
                        // Only the first two parts are kept: 2,time,20 gives fieldSeq 2 and
                        // fieldName time, and 20 is dropped. With an unrecognized format, the item
                        // is still added with null name and zero positions.
                        fieldItem.fieldName = arrItem[1];
                    } else if (strFormat.equals(Globals.FILE_FORMAT_FIXED)) { // 定位文件
                        // fieldItem ==> flag,1,1
                        fieldItem.fieldName = arrItem[0];
                        // switch,5,1 gives fieldName switch, fromPos 5 and len 1; a non-numeric
                        // part throws NumberFormatException out of loadField.
                        fieldItem.fromPos = Integer.valueOf(arrItem[1]);
                        fieldItem.len = Integer.valueOf(arrItem[2]);
                    }
                    lnkField.add(fieldItem);
                }
                fileTypeMap.put(strSection, lnkField);
            }
        }
        return true;
    }
    // format=fixed/delimiter;
    public Map getRecord(String fileType, String recordStr) {
        String strFormat = Configuration.instance().GetParameter(fileType, "format");
        // Formats other than delimiter and fixed return null rather than an empty map.
        if (strFormat.equals(Globals.FILE_FORMAT_DELIMITER)) {
            return getDelimiterRecord(fileType, recordStr);
        } else if (strFormat.equals(Globals.FILE_FORMAT_FIXED)) {
            return getFixedRecord(fileType, recordStr);
        }
        return null;
    }
    public Map getDelimiterRecord(String fileType, String recordStr) {
        LinkedList<FieldItem> lnkField = (LinkedList)fileTypeMap.get(fileType);
        Map recordMap = new HashMap();
        
        try {
            // fileType must be a section registered by loadField. The record is parsed as a JSON
            // object and each configured name is looked up in it. A missing key throws, the error
            // is logged, and the fields read so far are returned: fields flag,time with
            // {"flag":"1"} give {flag=1}.
            JSONObject jo=new JSONObject(recordStr);
            for (FieldItem field : lnkField) {
                recordMap.put(field.fieldName, jo.getString(field.fieldName));
            }
            return recordMap;
            
        } catch (JSONException e) {
            log.error("文件解析出错："+e.getMessage());
            e.printStackTrace();
        }        
        return recordMap;
    }
    public Map getFixedRecord(String fileType, String recordStr) {
        LinkedList<FieldItem> lnkField = (LinkedList)fileTypeMap.get(fileType);
        Map recordMap = new HashMap();
        try {
            // Values are read by name from JSON just as for delimiter records; fromPos and len are
            // not consulted here.
            JSONObject jo=new JSONObject(recordStr);
            for (FieldItem field : lnkField) {
                recordMap.put(field.fieldName, jo.getString(field.fieldName));
            }
            return recordMap;
            
        } catch (JSONException e) {
            log.error("文件解析出错："+e.getMessage());
            e.printStackTrace();
        }   
        
     
        return recordMap;
    }
}
