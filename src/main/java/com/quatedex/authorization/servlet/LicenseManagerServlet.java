/*
 * Front servlet for the license features: each GET or POST is routed by its method parameter to a
 * handler from MethodFactory. Startup loads configuration, starts timed tasks and places this
 * machine's authorization file path and its decrypted contents into the servlet context. Nothing
 * is written when the parameter matches no handler.
 */
package com.quatedex.authorization.servlet;

import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.servlet.factory.MethodFactory;
import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.timer.TimedTask;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.Jmwj;
import com.quatedex.common.FieldInfo;
import com.quatedex.util.Configuration;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * <li>@Description:授权后台处理</li>
 */
public class LicenseManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 118357087591302236L;
	private Logger log = Logger.getLogger(LicenseManagerServlet.class);
	
	public void destroy() {
		super.destroy(); 
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@SuppressWarnings("all")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request encoding is set before getParameter so the method name is decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		String method = request.getParameter("method");
		Method m = MethodFactory.getInstance().creator(method);
		if(m != null){
			m.handle(request, response);
		}
	}
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// If the author configuration fails to load, init returns here, so the timers never
			// start and the context attributes are never set.
			if(!Configuration.instance().init("author")) {
				log.info("config Error: author");
				return ;
			}
			if(!FieldInfo.instance().init()){
				log.info("field info Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("-----------------------------------------------");
		log.info("-         AUTHOR started (version 1.0)        -");
		log.info("-               author Timers                 -");
		log.info("-----------------------------------------------");
		log.info("Config File: author");
		TimedTask.getInstance().startTask(config);
		//启动时自动加载授权文件信息到上下文
		ServletContext context = config.getServletContext();
		// The path is looked up by this machine's IP and MAC, the same pair that handlers use for
		// their own lookups.
		String filePath = new AuthorizationServiceImpl().getFilePath(
				ComputerUtil.getIpAdress(),
				ComputerUtil.getMACAddress()
				);
		try {
			//将授权文件路径及解密后的信息放入上下文
			context.setAttribute("AuthorFilePath", filePath);
			// Only JSONException from decryption is handled; on that error AuthorFilePath is
			// already set but AuthorFileInfo is not.
			context.setAttribute("AuthorFileInfo", Jmwj.callDecrypt(filePath));
		} catch (JSONException e) {
			log.error("LicenManagerServlet启动时加载授权文件信息失败。");
			e.printStackTrace();
		}
	}
	

}
