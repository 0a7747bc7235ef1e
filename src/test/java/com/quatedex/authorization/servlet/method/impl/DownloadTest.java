/*
 * Checks the download method against the shared app. After an upload it returns the saved file
 * under its uploaded name; with no licence it answers with the not-found JSON.
 */
package com.quatedex.authorization.servlet.method.impl;

import static com.quatedex.WebAppSupport.SAVE_DIR;
import static com.quatedex.WebAppSupport.encode;
import static com.quatedex.WebAppSupport.get;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.upload;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		WebAppSupport.reset();
	}

	@Test
	public void sendsStoredLicenceFile() throws Exception {
		upload("licence.quatedex", encode(licence("D1")));
		HttpResponse<String> response = get("LicenseManagerServlet?method=download");
		assertEquals("attachment;filename=licence.quatedex", response.headers().firstValue("Content-Disposition").get());
		byte[] stored = Files.readAllBytes(new File(SAVE_DIR, "licence.quatedex").toPath());
		// Compared with the file as it sits on disk after import, not with the uploaded bytes,
		// since the import writes activation fields into it.
		assertEquals(new String(stored, StandardCharsets.UTF_8), response.body());
	}

	@Test
	public void answersFileNotFoundWithoutLicence() throws Exception {
		assertEquals("{\"info\":\"file not found\"}", get("LicenseManagerServlet?method=download").body());
	}
}
