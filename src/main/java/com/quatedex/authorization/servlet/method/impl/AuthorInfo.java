/*
 * Answers with JSON describing this machine's authorization file. It finds the file path through
 * the service by local IP and MAC, decrypts it with Jmwj and copies a few descriptive fields. It
 * then builds a list of entries for subsystem menus, data types and models, where the "data" and
 * "model" ids equal the type values QueryMenuTree accepts.
 */
package com.quatedex.authorization.servlet.method.impl;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.util.AuthorFileUtil;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.Jmwj;
import com.quatedex.authorization.util.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class AuthorInfo extends HttpServlet implements Method {

	private static final long serialVersionUID = 1L;

	private AuthorizationService authorizationService = new AuthorizationServiceImpl();
	
	@SuppressWarnings("all")
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		Map<String,Object> result = new HashMap<String,Object>();
		String filePath = authorizationService.getFilePath(ComputerUtil.getIpAdress(),
				ComputerUtil.getMACAddress());
		try {
			Map<String,String> fileMap = Jmwj.callDecrypt(filePath);
			result.put("useRegion", fileMap.get("useRegion"));
			result.put("remark", fileMap.get("remark"));
			result.put("ipAddress", fileMap.get("ipAddress"));
			result.put("macAddress", fileMap.get("macAddres"));
			
			//获取授权子系统信息
			List<String> menu = AuthorFileUtil.getAuthorSysList(fileMap.get("menu"),fileMap.get("menuInfo"));
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			// Each subsystem string is split on □ into code and name: "S1□Sales" becomes id
			// "menu_S1", name "Sales". A single subsystem keeps its code but gets the fixed name
			// 系统菜单, and an empty list adds no menu entry.
			if(menu.size() > 1){
				for(String str : menu){
					Map<String,Object> tmp = new HashMap();
					tmp.put("id", "menu_" + str.split("□")[0]);
					tmp.put("name", str.split("□")[1]);
					list.add(tmp);
				}
			}else if(menu.size() == 1){
				Map<String,Object> tmp = new HashMap();
				tmp.put("id", "menu_" + menu.get(0).split("□")[0]);
				tmp.put("name", "系统菜单");
				list.add(tmp);
			}
			// Data-type and model entries are added only when the decrypted file has a non-blank
			// value for that key.
			if(StringUtils.isNotBlank(fileMap.get("data"))){
				Map<String,Object> tmp = new HashMap();
				tmp.put("id", "data");
				tmp.put("name", "数据类型");
				list.add(tmp);
			}
			if(StringUtils.isNotBlank(fileMap.get("model"))){
				Map<String,Object> tmp = new HashMap();
				tmp.put("id", "model");
				tmp.put("name", "算法模型");
				list.add(tmp);
			}
			result.put("menus", list);
			
			out.println(JsonUtil.toStr(result));
			out.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
