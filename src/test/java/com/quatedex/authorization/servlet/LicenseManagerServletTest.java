/*
 * Checks that a licence stored before start-up is published into a new application's servlet
 * context: its path under AuthorFilePath and its parsed fields, fileId included, under
 * AuthorFileInfo.
 */
package com.quatedex.authorization.servlet;

import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.store;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;

import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class LicenseManagerServletTest {

	@Test
	public void startPublishesStoredLicence() throws Exception {
		WebAppSupport.reset();
		String path = store(licence("S1"));
		// A second, separate instance is started so that its start-up sees the stored licence; the
		// shared one started earlier.
		WebAppContext webapp = WebAppSupport.startWebApp();
		try {
			ServletContext context = webapp.getServletContext();
			assertEquals(path, context.getAttribute("AuthorFilePath"));
			assertEquals("S1", ((Map) context.getAttribute("AuthorFileInfo")).get("fileId"));
		} finally {
			// Stops only this extra server; the shared instance from reset keeps running.
			webapp.getServer().stop();
		}
	}
}
