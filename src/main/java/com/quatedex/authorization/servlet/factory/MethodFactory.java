/*
 * Maps each method parameter value to one shared handler instance built once at class load;
 * creator returns null for any unregistered or null name. All requests share these handlers, so
 * any state a handler holds is shared too.
 */
package com.quatedex.authorization.servlet.factory;

import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.servlet.method.impl.AuthorInfo;
import com.quatedex.authorization.servlet.method.impl.Download;
import com.quatedex.authorization.servlet.method.impl.QueryMenuTree;
import com.quatedex.authorization.servlet.method.impl.Upload;

import java.util.HashMap;
import java.util.Map;

public class MethodFactory {

	private static MethodFactory factory = null;
	private static Map<String,Method> methodMap = new HashMap<String,Method>();
	
	static{
		
		methodMap.put("authorInfo", new AuthorInfo());
		methodMap.put("download", new Download());
		methodMap.put("queryMenuTree", new QueryMenuTree());
		methodMap.put("upload", new Upload());
		
	}
	
	private MethodFactory(){}
	
	@SuppressWarnings("all")
	public Method creator(String method){
		return methodMap.get(method);
	}
	
	public static MethodFactory getInstance(){
		return factory;
	}

	public static void main(String[] args) {
		Method m = MethodFactory.getInstance().creator("upload");
		System.out.println(m.getClass());
	}
	
	static{
		// This block runs after the map-filling block during class initialization, so callers of
		// getInstance receive a factory whose map is already filled.
		factory = new MethodFactory();
	}
	
}
