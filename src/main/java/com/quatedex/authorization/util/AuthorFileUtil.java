/*
 * Turns authorization data held as JSON text into lists and lookups. There are two inputs:
 * per-system grant strings in the form "code&level,code&level", and a menu catalog whose entries
 * carry code, pcode, name and url. getAuthorSysList takes each system's first granted code and
 * climbs the catalog through pcode to the topmost entry with getRootMenu. getMenuList flattens
 * chosen catalog entries into maps, and getMenuCode finds the code whose url equals a request
 * path. No state is shared; every call parses its JSON input again.
 */
package com.quatedex.authorization.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import net.sf.json.JSONObject;

public class AuthorFileUtil {
	
	/**
	 * 获取系统功能授权信息
	 * menuStr：{"dwwj":"0000&0,5101&-99,5102&-99,5103&-99,5105&-99,5150&-99,5300&-99","jdzx":"0000&0"}
	 * 其中：dwwj代表系统名称，0000代表系统功能菜单code，-99代表全功能
	 * menuInfo:{
	 * 			"10":{"code":"500100","pcode":"5001","name":"个人信息首页","funcurl":"/page/index.html"},
	 *			} 
	 * @param menuStr  授权的功能字符串，格式如上所示
	 * @param menuInfo 所有功能的JSON字符串
	 * @return
	 */
	public static List getAuthorSysList(String menuStr,String menuInfo) {
		// Stays empty when menuStr is blank, so callers always get a list, never null.
		List authorList=new ArrayList();
		if(StringUtils.isNotBlank(menuStr)) {
			JSONObject menuObj = JSONObject.fromObject(menuStr);
			@SuppressWarnings("rawtypes")
			Iterator keys = menuObj.keys();
			while(keys.hasNext()) {
				String appName=(String)keys.next();
				String appMenuStr=menuObj.getString(appName);
				if(StringUtils.isNotBlank(appMenuStr)) {
					String[] menuArr = appMenuStr.split(",");
					// Only the first grant of each system is used to find its root, e.g.
					// "0000&0,5101&-99" gives "0000".
					String firstMenuCode=menuArr[0].split("&")[0];
					String appDesc=getRootMenu(JSONObject.fromObject(menuInfo),firstMenuCode);
					// Each entry reads appName□rootName□rootCode, e.g. "dwwj□<name>□0000", or just
					// "dwwj□" when the root lookup returns an empty string.
					authorList.add(appName+"□"+appDesc);
				}
			}
			return authorList;
		}else {
			return authorList;
		}
		
		
	}
	
	/**
	 * 功能菜单信息及功能码匹配
	 * @param menuInfo  menuInfoFile文件中的JSON字符串
	 * @param menuCodes 有权限的功能码，以逗号分隔
	 * @return
	 */
	public static List<Map<String,String>> getMenuList(String menuInfo,String menuCodes){
		// Quotes are stripped, so "'a','b'" and "a,b" give the same result.
		menuCodes = menuCodes.replaceAll("'", "");
		JSONObject menuJson=JSONObject.fromObject(menuInfo);
		List<Map<String,String>> menuList =new ArrayList<>();
		String[] codeArr =menuCodes.split(",");
		int size=codeArr.length;
		for(int i=0;i<size;i++) {
			Map<String,String> menuMap=new HashMap<>();
			// Each code is used as a catalog key, and its entry is expected to carry code, name
			// and pcode; the output keeps the order of menuCodes.
			JSONObject menu=menuJson.getJSONObject(codeArr[i]);
			menuMap.put("MENU_CODE", menu.getString("code"));
			menuMap.put("MENU_NAME", menu.getString("name"));
			menuMap.put("PARENT_CODE", menu.getString("pcode"));
			menuList.add(menuMap);
		}
		
		return menuList;
	}
	
	/**
	 * 根据访问路径获取功能菜单code，未匹配返回空串
	 * @param menuInfo 普通的JSON字符串
	 * @param rootMenuCode
	 * @param requestUrl
	 * @return
	 */
	public static String getMenuCode(String menuInfo,String rootMenuCode,String requestUrl) {
		JSONObject menuJson=JSONObject.fromObject(menuInfo);
		@SuppressWarnings("rawtypes")
		Iterator iterator=menuJson.keys();
		// Returns the code of the first entry, in key iteration order, whose url equals requestUrl
		// exactly (query string included); otherwise returns "".
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			JSONObject menuObj=menuJson.getJSONObject(key);
			String menuUrl = menuObj.getString("url");
			if(menuUrl.equals(requestUrl)) {
				return menuObj.getString("code");
			}
		}
		return "";
	}
	
	/**
	 * Recurses upward while pcode is non-blank and is itself a catalog key. Example: 500100 with
	 * pcode 5001, and 5001 with a blank pcode, gives "name of 5001□5001". A null JSON object under
	 * menuCode yields "".
	 */
	private static String getRootMenu(JSONObject menuJson,String menuCode) {
		JSONObject info = menuJson.getJSONObject(menuCode);
		if(!info.isNullObject()) {
			String pcode=info.getString("pcode");
			if(StringUtils.isNotBlank(pcode) && menuJson.containsKey(pcode)) {
				return getRootMenu(menuJson, pcode);
			}
			return info.getString("name")+"□"+menuCode;
		}else {
			return "";
		}
	}

}
