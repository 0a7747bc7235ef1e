/*
 * Servlet filter that lets a request reach the rest of the chain only when AuthorUtil.verification
 * returns true. On false the chain is not continued, and the response is left as the verification
 * call wrote it.
 */
package com.quatedex.authorization.filter;

import com.quatedex.authorization.util.AuthorUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONException;

/**
 * <li>@Description:授权校验，校验通过才继续访问</li>
 */
public class AuthorFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		try {
			if(AuthorUtil.verification(request, response, filterChain)){
				filterChain.doFilter(request, response);
			}
		} catch (JSONException e) {
			// JSONException is not among the checked exceptions doFilter may throw, so it is
			// wrapped in a ServletException for the container.
			throw new ServletException(e);
		}
	}

	public void destroy() {
	}

}
