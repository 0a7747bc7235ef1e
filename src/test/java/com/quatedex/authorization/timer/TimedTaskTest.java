/*
 * Runs one pass of the timer task by hand. A licence activated 30 days ago and last recounted 5
 * days ago is stored with its file dated a day back. The task gets the LicenseManagerServlet
 * config and runs, after which the context must hold the path and the recounted info.
 */
package com.quatedex.authorization.timer;

import static com.quatedex.WebAppSupport.day;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.store;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.Test;

public class TimedTaskTest {

	@Test
	public void dailyRunRecountsDaysAndPublishesLicence() throws Exception {
		WebAppContext webapp = WebAppSupport.reset();
		Properties p = licence("T1");
		p.put("isActive", day(-30, "yyyyMMdd"));
		p.put("modifyDate", day(-5, "yyyyMMdd"));
		p.put("menu", "{\"sys\":\"0000&30,0001&-99\"}");
		String path = store(p);
		new File(path).setLastModified(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);

		// echoServer is an inner class, so it is created from the singleton; its config is set
		// before run is called.
		TimedTask.echoServer run = TimedTask.getInstance().new echoServer();
		run.setConfig(webapp.getServletHandler().getServlet("LicenseManagerServlet").getServlet().getServletConfig());
		run.run();

		ServletContext context = webapp.getServletContext();
		assertEquals(path, context.getAttribute("AuthorFilePath"));
		Map<String, String> info = (Map<String, String>) context.getAttribute("AuthorFileInfo");
		// 0000's 30 days minus the 5 days since modifyDate leave 25, written as code&left&total;
		// -99 stays unlimited, and modifyDate moves to today.
		assertEquals("0000&25&30,0001&-99&-99", new JSONObject(info.get("menu")).getString("sys"));
		assertEquals(day(0, "yyyyMMdd"), info.get("modifyDate"));
	}
}
