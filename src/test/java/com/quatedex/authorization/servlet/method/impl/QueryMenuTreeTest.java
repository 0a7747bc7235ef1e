/*
 * Checks the queryMenuTree node lists for the menu, model and data grants of an uploaded licence.
 * tree flattens the jsonStr array into id>pId:name items separated by spaces, so a whole tree
 * compares as one string.
 */
package com.quatedex.authorization.servlet.method.impl;

import static com.quatedex.WebAppSupport.encode;
import static com.quatedex.WebAppSupport.get;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.upload;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class QueryMenuTreeTest {

	@Before
	public void setUp() throws Exception {
		WebAppSupport.reset();
	}

	private String tree(String query) throws Exception {
		JSONArray nodes = new JSONObject(get("LicenseManagerServlet?method=queryMenuTree&" + query).body()).getJSONArray("jsonStr");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			sb.append(node.get("id")).append(">").append(node.get("pId")).append(":").append(node.get("name")).append(" ");
		}
		return sb.toString().trim();
	}

	@Test
	public void listsAuthorisedNodesWithDaysLeft() throws Exception {
		upload("licence.quatedex", encode(licence("Q1")));
		// beginTime is 30 days back, so 0000's 100 days leave 70, 0001's -99 shows as 永久, and
		// 0002's 10 days would be -20 and show as 0; the root's pId is 0.
		assertEquals("0000>0:系统(70天) 0001>0000:菜单一(永久) 0002>0000:菜单二(0天)", tree("type=menu&code=sys"));
		// Models and data have no parent, so pId prints as null; m2's 5 days show as 0 and d1's
		// 200 as 170.
		assertEquals("m1>null:模型一(永久) m2>null:模型二(0天)", tree("type=model"));
		assertEquals("d1>null:数据一(170天)", tree("type=data"));
	}

	@Test
	public void answersFileNotFoundWithoutLicence() throws Exception {
		assertEquals("file not found",
				new JSONObject(get("LicenseManagerServlet?method=queryMenuTree&type=menu&code=sys").body()).getString("info"));
	}
}
