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
		assertEquals("{data=数据类型, menu_sys=系统菜单, model=算法模型}", tabs(info).toString());
	}

	@Test
	public void namesEachSubsystemWhenThereAreSeveral() throws Exception {
		Properties p = licence("A2");
		p.put("menu", "{\"sys\":\"0000&100,0001&-99\",\"rpt\":\"1000&-99\"}");
		p.remove("data");
		p.remove("model");
		assertEquals("{menu_rpt=报表, menu_sys=系统}", tabs(authorInfo(p)).toString());
	}
}
