/*
 * Checks that a request for a protected page without a usable licence is redirected to
 * authorizationPage.html with a flag telling why. Each case resets the shared app, stores a
 * licence directly if one is given, requests page/index.html and compares the redirect target
 * after /security/.
 */
package com.quatedex.authorization.filter;

import static com.quatedex.WebAppSupport.day;
import static com.quatedex.WebAppSupport.encode;
import static com.quatedex.WebAppSupport.get;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.store;
import static com.quatedex.WebAppSupport.upload;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;

import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.Test;

public class AuthorFilterTest {

	private String refusal(Properties stored) throws Exception {
		WebAppSupport.reset();
		if (stored != null) {
			store(stored);
		}
		return refusal();
	}

	private String refusal() throws Exception {
		HttpResponse<String> response = get("page/index.html");
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").get();
		// 10 is the length of "/security/", so the result is the path and query after the context,
		// e.g. authorizationPage.html?flag=0.
		return location.substring(location.indexOf("/security/") + 10);
	}

	private Properties active(String fileId) {
		Properties p = licence(fileId);
		// isActive 30 days back marks the licence as already activated; the flag 2 case leaves it
		// out.
		p.put("isActive", day(-30, "yyyyMMdd"));
		return p;
	}

	@Test
	public void redirectsWithTheFlagOfEachRefusal() throws Exception {
		// No licence gives flag 0, an activated licence for another application short name flag 1,
		// and a licence without isActive flag 2.
		assertEquals("authorizationPage.html?flag=0", refusal(null));
		Properties p = active("G1");
		p.put("appnShortName", "other");
		assertEquals("authorizationPage.html?flag=1", refusal(p));
		assertEquals("authorizationPage.html?flag=2", refusal(licence("G2")));
		p = active("G4");
		// A modifyDate of tomorrow gives flag 4; a beginTime of tomorrow gives flag 5 with that
		// date appended as beginTime.
		p.put("modifyDate", day(1, "yyyyMMdd"));
		assertEquals("authorizationPage.html?flag=4", refusal(p));
		p = active("G5");
		p.put("beginTime", day(1, "yyyy-MM-dd"));
		assertEquals("authorizationPage.html?flag=5&beginTime=" + day(1, "yyyy-MM-dd"), refusal(p));
	}

	@Test
	public void refusesImportedExpiredLicence() throws Exception {
		WebAppSupport.reset();
		// Imported through upload, the licence still ends yesterday, so the refusal carries flag
		// 3.
		upload("licence.quatedex", encode(licence("G3")));
		assertEquals("authorizationPage.html?flag=3", refusal());
		// The same refusal for an XMLHttpRequest call comes back as status 401 instead of a
		// redirect.
		assertEquals(401, get("page/index.html", "X-Requested-With", "XMLHttpRequest").statusCode());
	}
}
