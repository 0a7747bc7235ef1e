/*
 * Servlet method that sends this host's stored licence file as a download. The file path is looked
 * up through AuthorizationService by the local IP and MAC address from ComputerUtil. When no path
 * is recorded, or the file no longer exists, a small JSON object is written instead of file bytes.
 */
package com.quatedex.authorization.servlet.method.impl;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 下载本机的授权文件，文件不存在时返回{"info":"file not found"}
 */
public class Download extends HttpServlet implements Method {

	private static final long serialVersionUID = 1L;

	private AuthorizationService authorizationService = new AuthorizationServiceImpl();
	
	@SuppressWarnings("all")
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Both keys come from the same network interface; each is an empty string when local
		// address lookup fails.
		String filePath = authorizationService.getFilePath(ComputerUtil.getIpAdress(),
				ComputerUtil.getMACAddress());
		// A blank path and a path whose file was deleted both end in the same reply, {"info":"file
		// not found"}, and the method returns before any download header is set.
		if(StringUtils.isBlank(filePath) || !new File(filePath).exists()){
			Map<String,String> result = new HashMap<String,String>();
			result.put("info", "file not found");
			response.getWriter().write(JsonUtil.toStr(result));
			return;
		}
		File file = new File(filePath);
		response.setContentType("application/octet-stream");
		// The name is URL-encoded as UTF-8 so non-ASCII names survive in the header; a name of
		// only letters and a dot, such as licence.quatedex, passes through unchanged.
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
		response.setContentLength((int) file.length());
		// Bytes are streamed from disk into the response rather than read into memory first.
		Files.copy(file.toPath(), response.getOutputStream());
	}

}
