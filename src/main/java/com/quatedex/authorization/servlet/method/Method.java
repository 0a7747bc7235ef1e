/*
 * Single entry point each dispatched handler implements: it reads the request and writes its reply
 * to the response.
 */
package com.quatedex.authorization.servlet.method;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Method {
	
	@SuppressWarnings("all")	//全部忽略警告
	public void handle(HttpServletRequest request, HttpServletResponse response)
			throws IOException;
	
}
