/*
 * Checks the authorInfo method's JSON after a licence is imported by upload: the copied licence
 * fields and the list of tabs. tabs turns the menus array into a sorted id-to-name map, so the
 * comparison does not depend on output order.
 */
package com.quatedex.authorization.servlet.method.impl;

import static com.quatedex.WebAppSupport.encode;
import static com.quatedex.WebAppSupport.get;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.upload;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;
import com.quatedex.authorization.util.ComputerUtil;

import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AuthorInfoTest {

	@Before
	public void setUp() throws Exception {
		WebAppSupport.reset();
	}

	private JSONObject authorInfo(Properties p) throws Exception {
		upload("licence.quatedex", encode(p));
		return new JSONObject(get("LicenseManagerServlet?method=authorInfo").body());
	}

	private TreeMap<String, Object> tabs(JSONObject info) {
		TreeMap<String, Object> tabs = new TreeMap<String, Object>();
		JSONArray menus = info.getJSONArray("menus");
		for (int i = 0; i < menus.length(); i++) {
			tabs.put(menus.getJSONObject(i).getString("id"), menus.getJSONObject(i).getString("name"));
		}
		return tabs;
	}

	@Test
	public void showsLicenceFieldsWithSystemDataAndModelTabs() throws Exception {
		JSONObject info = authorInfo(licence("A1"));
		assertEquals("测试地区", info.getString("useRegion"));
		assertEquals("测试", info.getString("remark"));
		assertEquals(ComputerUtil.getIpAdress(), info.getString("ipAddress"));
		assertEquals("00:00:00:00:00:01," + ComputerUtil.getMACAddress(), info.getString("macAddress"));
		// Tab ids are menu_ plus the subsystem key, plus data and model; here the sys tab is named
		// 系统菜单.
		assertEquals("{data=数据类型, menu_sys=系统菜单, model=算法模型}", tabs(info).toString());
	}

	@Test
	public void namesEachSubsystemAfterTheRootOfItsFirstMenu() throws Exception {
		Properties p = licence("A2");
		// 0003 的上级是 0001，0001 的上级是 0000；2000 的上级不在 menuInfo 中
		p.put("menuInfo", p.getProperty("menuInfo").replace("}}", "},"
				+ "\"0003\":{\"code\":\"0003\",\"pcode\":\"0001\",\"name\":\"台账\",\"url\":\"page/three.html\"},"
				+ "\"2000\":{\"code\":\"2000\",\"pcode\":\"9999\",\"name\":\"外部\",\"url\":\"page/ext.html\"}}"));
		// Each subsystem is named after the root of its first listed code: 0003 climbs through
		// 0001 to 0000 (系统), 1000 is itself a root (报表), and 2000 keeps its own name 外部 because
		// its parent 9999 is missing.
		p.put("menu", "{\"sys\":\"0003&-99,0000&100\",\"rpt\":\"1000&-99\",\"ext\":\"2000&5\"}");
		// Without data and model grants, no data or model tab is expected.
		p.remove("data");
		p.remove("model");
		assertEquals("{menu_ext=外部, menu_rpt=报表, menu_sys=系统}", tabs(authorInfo(p)).toString());
	}
}
