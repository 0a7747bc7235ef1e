/*
 * Returns the items licensed in this machine's authorization file for one category chosen by the
 * type parameter: menu, model or data. Each branch decrypts the file and parses entries of the
 * form code&days into a code-to-days map and a quoted code list. It then resolves names through
 * AuthorFileUtil.getMenuList against the matching info entry and writes {"jsonStr": [...]} with
 * id, pId and a name labelled with the licence length. A missing file produces a file-not-found
 * message, while other failures or empty categories write nothing.
 */
package com.quatedex.authorization.servlet.method.impl;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.util.AuthorFileUtil;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.Jmwj;
import com.quatedex.authorization.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryMenuTree extends HttpServlet implements Method {

	private static final long serialVersionUID = 1L;

	private AuthorizationService authorizationService = new AuthorizationServiceImpl();
	
	@SuppressWarnings("all")
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		String type = request.getParameter("type");
		String code = request.getParameter("code");
		String filePath = authorizationService.getFilePath(ComputerUtil.getIpAdress(),
				ComputerUtil.getMACAddress());
		// The file must both be registered for this IP and MAC and exist on disk; a blank path or
		// a missing file gives {"info":"file not found"}.
		if(!StringUtils.isBlank(filePath) && new File(filePath).exists()){
			if("menu".equals(type)){
				// An unknown type, or menu without a code, falls through and writes nothing.
				if(StringUtils.isNotBlank(code)){
					try {
						Map<String,String> fileMap = Jmwj.callDecrypt(filePath);
						// The decrypted menu entry is a JSON object keyed by subsystem code. A
						// code absent from it makes get throw JSONException, which is caught below
						// with no response.
						JSONObject json = new JSONObject(fileMap.get("menu"));
						String menu = (String)json.get(code);
						Map<String,String> authorizationMsg = new HashMap<String,String>();
						if(StringUtils.isNotBlank(menu)){
							// For example, "M01&30,M02&-99" gives authorizationMsg {M01=30,
							// M02=-99} and menuCodes "'M01','M02'", the quoted, comma-joined form
							// passed to getMenuList. Each entry must contain & or the [1] index
							// fails.
							String[] menus = menu.split(",");
							int len = menus.length;
							StringBuffer menuCodes = new StringBuffer();
							for (int i = 0; i < len; i++) {
				        		authorizationMsg.put(
				        				menus[i].split("&")[0], 
				        				menus[i].split("&")[1]
				        				);
				        		// The last code gets no trailing comma so the list stays well
				        		// formed.
				        		if(i == len -1){
									menuCodes.append("'" + menus[i].split("&")[0] + "'");
								}else{
									menuCodes.append("'" + menus[i].split("&")[0] + "',");
								}
				            }
							//根据菜单编码查询信息
							List resultList = AuthorFileUtil.getMenuList(fileMap.get("menuInfo"),menuCodes.toString());
							Iterator it = resultList.iterator();
							Set<Map<String,Object>> objSet=new HashSet<Map<String, Object>>();  
							while (it.hasNext()) {
								Map tempMap = (Map) it.next();
								Map objAttrMap = new HashMap();
								objAttrMap.put("id", tempMap.get("MENU_CODE"));
								// A blank PARENT_CODE marks a root node, given pId "0" so the tree
								// has a common root.
								if(StringUtils.isBlank(String.valueOf(tempMap.get("PARENT_CODE")))){
									objAttrMap.put("pId", "0");
								}else{
									objAttrMap.put("pId", tempMap.get("PARENT_CODE"));
								}
								// Days come from the file, not the query row: -99 is labelled 永久,
								// and any other value is shown as a day count, so 30 gives
								// "(30天)". Every returned MENU_CODE must appear in the file's
								// list, or the lookup is null before equals.
								if(authorizationMsg.get(tempMap.get("MENU_CODE"))
										.equals("-99")){
									objAttrMap.put("name", tempMap.get("MENU_NAME") + "(永久)");
								}else{
									objAttrMap.put("name", tempMap.get("MENU_NAME") + "(" + authorizationMsg.get(tempMap.get("MENU_CODE")) + "天)");
								}
								// The HashSet drops rows whose id, pId and name are all equal.
								// Afterwards the list is sorted by id in string order, since the
								// set alone gives no stable order.
								objSet.add(objAttrMap);
			                }
							List<Map<String,Object>> objList=new ArrayList<Map<String, Object>>(objSet);
							Collections.sort(objList, new Comparator<Map<String, Object>>() {
								@Override
								public int compare(Map<String, Object> o1,
										Map<String, Object> o2) {
									String sourceId = (String)o1.get("id");
									String targetId = (String)o2.get("id");
									return sourceId.compareTo(targetId);
								}
							});
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("jsonStr", objList);
							out.println(JsonUtil.toStr(data));
					        out.close();
					        return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if("model".equals(type)){
				try {
					Map<String,String> fileMap = Jmwj.callDecrypt(filePath);
					Map<String,String> authorizationMsg = new HashMap<String,String>();
					// Model entries use the same code&days format. Names resolve against the
					// modelInfo entry, and every node gets a null pId, so models form a flat list
					// kept in query order.
					if(StringUtils.isNotBlank(fileMap.get("model"))){
						StringBuffer modelIds = new StringBuffer();
						String[] detail = fileMap.get("model").split(",");
						int len = detail.length;
						for (int i = 0; i < len; i++) {
				        	authorizationMsg.put(detail[i].split("&")[0], detail[i].split("&")[1]);
				        	if(i == len -1){
								modelIds.append("'" + detail[i].split("&")[0] + "'");
							}else{
								modelIds.append("'" + detail[i].split("&")[0] + "',");
							}
				        }
						//根据模型编码查询信息
						List resultList = AuthorFileUtil.getMenuList(fileMap.get("modelInfo"),modelIds.toString());
						Iterator it = resultList.iterator();
						List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
						while (it.hasNext()) {
							Map tempMap = (Map) it.next();
							Map objAttrMap = new HashMap();
							objAttrMap.put("id", tempMap.get("MENU_CODE"));
							objAttrMap.put("pId", null);
							if(authorizationMsg.get(tempMap.get("MENU_CODE"))
									.equals("-99")){
								objAttrMap.put("name", tempMap.get("MENU_NAME") + "(永久)");
							}else{
								objAttrMap.put("name", tempMap.get("MENU_NAME") + "(" + authorizationMsg.get(tempMap.get("MENU_CODE")) + "天)");
							}
							list.add(objAttrMap);
		                }
						Map<String,Object> data = new HashMap<String,Object>();
						data.put("jsonStr", list);
						out.println(JsonUtil.toStr(data));
				        out.close();
				        return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if("data".equals(type)){
				try {
					Map<String,String> fileMap = Jmwj.callDecrypt(filePath);
					Map<String,String> authorizationMsg = new HashMap<String,String>();
					// Data types mirror the model branch, resolving names against dataInfo.
					if(StringUtils.isNotBlank(fileMap.get("data"))){
						StringBuffer dataTypes = new StringBuffer();
						String[] detail = fileMap.get("data").split(",");
						int len = detail.length;
						for (int i = 0; i < len; i++) {
				        	authorizationMsg.put(detail[i].split("&")[0], detail[i].split("&")[1]);
				        	if(i == len -1){
								dataTypes.append("'" + detail[i].split("&")[0] + "'");
							}else{
								dataTypes.append("'" + detail[i].split("&")[0] + "',");
							}
				        }
						//根据数据类型编码查询信息
						List resultList = AuthorFileUtil.getMenuList(fileMap.get("dataInfo"),dataTypes.toString());
						Iterator it = resultList.iterator();
						List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
						while (it.hasNext()) {
							Map tempMap = (Map) it.next();
							Map objAttrMap = new HashMap();
							objAttrMap.put("id", tempMap.get("MENU_CODE"));
							objAttrMap.put("pId", null);
							if(authorizationMsg.get(tempMap.get("MENU_CODE"))
									.equals("-99")){
								objAttrMap.put("name", tempMap.get("MENU_NAME") + "(永久)");
							}else{
								objAttrMap.put("name", tempMap.get("MENU_NAME") + "(" + authorizationMsg.get(tempMap.get("MENU_CODE")) + "天)");
							}
							list.add(objAttrMap);
		                }
						Map<String,Object> data = new HashMap<String,Object>();
						data.put("jsonStr", list);
						out.println(JsonUtil.toStr(data));
				        out.close();
				        return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}else{
			Map<String,String> result = new HashMap<String,String>();
			result.put("info", "file not found");
			out.write(JsonUtil.toStr(result));
		}
		
	}

}
