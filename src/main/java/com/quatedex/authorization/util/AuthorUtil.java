/*
 * Decides whether a request may continue under a license file. verification builds the request
 * path plus selected query parameters, then finds the file path. It takes the path from the
 * servlet context attribute AuthorFilePath, or else asks an AuthorizationService using the local
 * IP and MAC. verifyFile gets the file's contents, either cached in AuthorFileInfo or decrypted
 * through Jmwj, and runs its checks in a fixed order: app abbreviation, isTimeModify, activation,
 * modifyDate, menuFlag, begin and end dates, then menu grants. On any rejection, AJAX requests get
 * a bare 401 and all other requests are redirected to authorizationPage.html with a flag giving
 * the reason; true lets the caller go on.
 */
package com.quatedex.authorization.util;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorUtil {
	
	private static Logger log = Logger.getLogger(AuthorUtil.class);
	/**
	 * Created on first use inside verification, only when the context holds no file path.
	 */
	private static AuthorizationService authorizationService;
  /**
   * Serializes the service path lookup and the decryption step across request threads.
   */
  private static final ReentrantLock LOCK = new ReentrantLock();
	
	//K为前端模块(一级菜单)的访问路径，V为要拼接的参数名
	private static Map<String, String[]> moduleExtraParams = new HashMap<String, String[]>();
	 
	//各模块共有的参数名，按顺序拼接到访问路径后
	private static String[] extraParams = {"method"};

	public static boolean verification(ServletRequest request,ServletResponse response,FilterChain filterChain) throws JSONException, IOException, ServletException {
		HttpServletRequest re = (HttpServletRequest)request;
		HttpServletResponse rp = (HttpServletResponse)response;
		
		// Example: a path "page/list.html" and a request parameter method=query give
		// "page/list.html?method=query", which is the string later matched against catalog urls.
		String module = getOperateUrl(re);
		String params = getUrlExtraParams(module,re);
		//上下文中无授权文件路径时，通过服务重新获取
		String filePath = (String)re.getSession().getServletContext().getAttribute("AuthorFilePath");
		// The service is asked only when the context has no path; its answer is not stored back
		// into the context here.
		if(StringUtils.isBlank(filePath)) {
			if(authorizationService==null) {
				authorizationService = new AuthorizationServiceImpl();
			}
			try {
				LOCK.lock();
				filePath=authorizationService.getFilePath(ComputerUtil.getIpAdress(), ComputerUtil.getMACAddress());
			}finally {
				LOCK.unlock();
			}
		}
		log.debug("filePath:"+filePath);
		//为空直接返回文件不存在页面
		if(StringUtils.isBlank(filePath)) {
			if(isRestRequest(re)) {
				rp.setStatus(401);
				rp.flushBuffer();
				return false;
			}
			rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=0");
			return false;
		}
		//授权文件不存在直接返回
		File file = new File(filePath);
		if(!file.exists()) {
			if(isRestRequest(re)) {
				rp.setStatus(401);
				rp.flushBuffer();
				return false;
			}
			rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=0");
			return false;
		}
		
		//执行解密
		try {
			// A JSONException from parsing the file's menu data is turned into a flag=0 rejection;
			// IO and servlet exceptions propagate to the caller.
			return verifyFile(filePath,module+params,request,response);
		} catch (JSONException e) {
			e.printStackTrace();
			if(isRestRequest(re)) {
				rp.setStatus(401);
				rp.flushBuffer();
				return false;
			}
			rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=0");
			return false;
		} 
		
	}
	
	/**
	 * 获取访问路径
	 * @param re
	 * @return
	 */
	public static String getOperateUrl(HttpServletRequest re) {
		// The prefix is always built with http, and port 80 is omitted. When the request URL does
		// not start with this prefix (for example under https), nothing is removed and the full
		// URL is returned.
		String urlPrefix = "http://"+re.getServerName();
		
		if(re.getServerPort()!=80) {//若是80端口，不需要加上
			urlPrefix += ":"+re.getServerPort();
		}
		urlPrefix += re.getContextPath()+"/";
		//该方法不包含请求参数
		String url = re.getRequestURL().toString();
		url = url.replaceFirst(urlPrefix, "");
		return url;
	}
	
	/**
	 * Example: with extraParams {"method"} and a request carrying method=list&x=1, the result is
	 * "?method=list". When none of the named parameters is present, the result is "".
	 */
	private static String getUrlExtraParams(String module,HttpServletRequest re) {
		StringBuffer paramStr = new StringBuffer();
		if(extraParams!=null) {//模块共有参数
			for(String extraParamName : extraParams) {
				String paramValue = re.getParameter(extraParamName);
				if(paramValue!=null) {
					if(paramStr.length()>0) {
						paramStr.append("&");
					}
					paramStr.append(extraParamName).append("=").append(paramValue);
				}
			}
		}
		
		String[] moduleParams = moduleExtraParams.get(module);//各模块特定参数
		if(moduleParams!=null) {
			for(String param : moduleParams) {
				String pValue = re.getParameter(param);
				if(pValue!=null) {
					if(paramStr.length()>0) {
						paramStr.append("&");
					}
					paramStr.append(param).append("=").append(pValue);
				}
			}
		}
		// "?" is added only once at least one parameter has been found.
		if(paramStr.length()>0) {
			paramStr.insert(0, "?");
		}
		return paramStr.toString() ;
	}
	
	/**
	 * 授权文件验证
	 * @param filePath 授权文件路径
	 * @param url 访问路径及参数
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	private static boolean verifyFile(String filePath,String url,ServletRequest request,ServletResponse response) throws JSONException, IOException {
		HttpServletRequest re = (HttpServletRequest)request;
		HttpServletResponse rp = (HttpServletResponse)response;
		//只有文件存在，才有后续的判断
		File f = new File(filePath);
		if(f.exists()) {
			Map<String,String> fileMap = null;
			//上下文中无授权信息时执行解密，加锁处理
	    LOCK.lock();
			try {
				Map<String,String> fileMap2 = (Map<String,String>)re.getSession().getServletContext().getAttribute("AuthorFileInfo");
				// The context copy is used only when it is present and non-empty; otherwise the
				// file is decrypted again on this request.
				if (fileMap2 == null || fileMap2.isEmpty()) {
					fileMap = Jmwj.callDecrypt(filePath);
				} else {
					fileMap = fileMap2;
				}
				//未取得fileId时等待一秒后重新解密
				if (StringUtils.isBlank(fileMap.get("fileId"))) {
			    try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					fileMap = Jmwj.callDecrypt(filePath);
				}
			} finally {
		    LOCK.unlock();
			}
			//文件中应用简称要与服务对应
			String appnShortName = ResourceBundle.getBundle("author").getString("app_abbr");
			if(!appnShortName.equals(fileMap.get("appnShortName"))){
				log.info("应用简称不一致。预期值："+fileMap.get("appnShortName")+"，实际值："+appnShortName);
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=1");
				return false;
			}
			if (fileMap.get("isTimeModify")!=null && fileMap.get("isTimeModify").equals("1")) {
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=4");
				return false;
			}
			//未激活
			if(fileMap.get("isActive") == null) {
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=2");
				return false;
			}
			
			// Going by the checks below, getTimeBetween(a, b, "yyyyMMdd") is negative when a is
			// before b.
			String currDate = DateUtils.getCurrDate(1);
			if(StringUtils.isNotBlank(fileMap.get("modifyDate"))) {
				String modifyDate = fileMap.get("modifyDate");
				// If today is before the recorded modifyDate, flag=4 is returned, the same as for
				// isTimeModify. If today is later, the file is rewritten through
				// Jmwj.modifyAuthorizationFile. On the same day nothing changes.
				int between = DateUtils.getTimeBetween(currDate, modifyDate,"yyyyMMdd");
				if(between<0) {
					if(isRestRequest(re)) {
						rp.setStatus(401);
						rp.flushBuffer();
						return false;
					}
					rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=4");
					return false;
				}else if(between>0) {
					Jmwj.modifyAuthorizationFile(fileMap, filePath,false);
				}
			}
			//menuFlag为1时跳转到flag=3页面
			if(StringUtils.isNotBlank(fileMap.get("menuFlag")) && "1".equals(fileMap.get("menuFlag"))) {
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=3");
				return false;
			}
			
			
			//判断授权时间 
			String beginTime = fileMap.get("beginTime");
			// beginTime must be present, since replace on null throws. Dashes are removed so
			// "yyyy-MM-dd" compares as yyyyMMdd.
			beginTime = beginTime.replace("-", "");
			int beginCompare = DateUtils.getTimeBetween(currDate, beginTime, "yyyyMMdd");
			if(beginCompare<0) {
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				// The original beginTime, dashes included, is passed to the page.
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=5"+"&beginTime="+fileMap.get("beginTime"));//未到授权起始时间
				return false;
			}
			
			String endTime = fileMap.get("endTime");
			endTime = endTime.replace("-", "");
			int endCompare = DateUtils.getTimeBetween(currDate, endTime, "yyyyMMdd");
			// Only days after endTime are rejected; the end day itself is still valid.
			if(endCompare>0) {
				if(isRestRequest(re)) {
					rp.setStatus(401);
					rp.flushBuffer();
					return false;
				}
				rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=3");//授权起止时间到期
				return false;
			}
			
			
			//1、获取根菜单编码
			//2、获取对应的子菜单
			//3、细节到功能权限校验,若无menu项，跳过
			if(StringUtils.isNotBlank(fileMap.get("menu"))) {
				JSONObject json = new JSONObject(fileMap.get("menu"));//功能信息
				String rootMenuCode = ResourceBundle.getBundle("author").getString("root_menu_code");//根菜单编码
				@SuppressWarnings("rawtypes")
				Iterator it=json.keys();
				String currSysMenu="";
				// Systems are scanned in key order. The first one whose grant list contains
				// root_menu_code before an "&" is taken. Example: root_menu_code 5101 and
				// "dwwj":"0000&0,5101&-99" select "0000&0,5101&-99".
				while(it.hasNext()) {
					String key=(String)it.next();
					String val=json.getString(key);//当前系统的功能权限
					String[] sysMenu = val.split(",");
					for(int i=0;i<sysMenu.length;i++) {
						if(rootMenuCode.equals(sysMenu[i].split("&")[0])) {
							currSysMenu = val;
							break;
						}
					} 
					if(StringUtils.isNotBlank(currSysMenu)) {
						break;
					}
				}
				if(StringUtils.isBlank(currSysMenu)) {
					log.info("无法获取到当前系统菜单，请检查项目下的conf.properties文件中的root_menu_code配置是否正确");
					if(isRestRequest(re)) {
						rp.setStatus(401);
						rp.flushBuffer();
						return false;
					}
					rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=0");
					return false;
				}
				String[] detail = currSysMenu.split(",");
				int len=detail.length;
				//当前系统应授权的功能权限
				List<String> authorMenu=new ArrayList();
				// A code is kept when its level is -99 or parses to a positive int. Example:
				// "0000&0,5101&-99,5102&3" gives [5101, 5102]. A level that is not a number throws
				// NumberFormatException, and an item without "&" throws an index error.
				for(int i=0;i<len;i++) {
					if("-99".equals(detail[i].split("&")[1])) {//-99全权限
						authorMenu.add(detail[i].split("&")[0]);
					}else {
						if(Integer.parseInt(detail[i].split("&")[1])>0) {
							authorMenu.add(detail[i].split("&")[0]);
						}
					}
				}
				// The function check runs only when the root code is granted and url is non-blank.
				// A url not found in menuInfo passes; a url that is found but not granted is
				// rejected with flag=0.
				if(authorMenu.contains(rootMenuCode)&&StringUtils.isNotBlank(url)) {
					String menuCode = AuthorFileUtil.getMenuCode(fileMap.get("menuInfo"),rootMenuCode,url);
					//访问路径能匹配到功能菜单时才进行功能权限验证
					if(StringUtils.isNotBlank(menuCode)) {
						if(authorMenu.contains(menuCode)){
							return true;
						}else {
							if(isRestRequest(re)) {
								rp.setStatus(401);
								rp.flushBuffer();
								return false;
							}
							rp.sendRedirect(re.getContextPath()+"/authorizationPage.html?flag=0");
							return false;
						}
					}else {
						return true;
					}
				}else {
					return true;
				}
			}else {
				return true;
			}
		}
		return true;
	}

	/**
	 * True only when X-Requested-With equals XMLHttpRequest, ignoring case; such requests get a
	 * 401 instead of a redirect.
	 */
	private static boolean isRestRequest(HttpServletRequest request) {
		String ajaxHeader = request.getHeader("x-requested-with");
		if (StringUtils.isNotBlank(ajaxHeader) && "XMLHttpRequest".equalsIgnoreCase(ajaxHeader))
			return true;
		return false;
	}
	
}
