/*
 * Runs a standalone main that prints the first character of "503", which is "5".
 */
package com.quatedex.test;

import org.json.JSONException;

public class Test {

	
	public static void main(String[] args) throws JSONException {
		
		System.out.println("503".substring(0,1));
		
	}

}
