/*
 * Drives the upload method through real multipart requests and checks each outcome. A good licence
 * is saved, activated and published to the servlet context. Wrong forms, file types, sizes, hosts,
 * applications, reused file ids and future creation times are refused with the message shown. The
 * second message helper names each file after its fileId, so separate imports do not share a name.
 */
package com.quatedex.authorization.servlet.method.impl;

import static com.quatedex.WebAppSupport.SAVE_DIR;
import static com.quatedex.WebAppSupport.day;
import static com.quatedex.WebAppSupport.encode;
import static com.quatedex.WebAppSupport.get;
import static com.quatedex.WebAppSupport.licence;
import static com.quatedex.WebAppSupport.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quatedex.WebAppSupport;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.Jmwj;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class UploadTest {

	private ServletContext context;

	@Before
	public void setUp() throws Exception {
		// Kept to read the attributes the import publishes.
		context = WebAppSupport.reset().getServletContext();
	}

	private String message(String fileName, byte[] content) throws Exception {
		return new JSONObject(upload(fileName, content).body()).getString("message");
	}

	private String message(Properties p) throws Exception {
		return message(p.getProperty("fileId") + ".quatedex", encode(p));
	}

	@Test
	public void importsAndActivatesLicence() throws Exception {
		JSONObject result = new JSONObject(upload("licence.quatedex", encode(licence("F1"))).body());
		assertEquals("success", result.getString("status"));
		String path = new File(SAVE_DIR, "licence.quatedex").getPath();
		assertEquals(path, context.getAttribute("AuthorFilePath"));
		String[] files = SAVE_DIR.list();
		Arrays.sort(files);
		// Besides the licence, the import leaves cache.quatedex in the same directory.
		assertArrayEquals(new String[] {"cache.quatedex", "licence.quatedex"}, files);
		// callDecrypt reads the saved file back into a map; the import has set isActive and
		// modifyDate to today.
		Map<String, String> info = Jmwj.callDecrypt(path);
		assertEquals(day(0, "yyyyMMdd"), info.get("isActive"));
		assertEquals(day(0, "yyyyMMdd"), info.get("modifyDate"));
		// Each item gains a middle count of days left: a 100-day grant with beginTime 30 days back
		// gives 70, -99 stays -99, and 10 days gives 0 rather than -20.
		assertEquals("0000&70&100,0001&-99&-99,0002&0&10", new JSONObject(info.get("menu")).getString("sys"));
		assertEquals(info, context.getAttribute("AuthorFileInfo"));
	}

	@Test
	public void refusesWhatIsNotALicenceFile() throws Exception {
		// A GET carries no multipart body, so the form-encoding message comes back.
		assertEquals("请检查您的表单的enctype属性，确定是multipart/form-data。",
				new JSONObject(get("LicenseManagerServlet?method=upload").body()).getString("message"));
		assertEquals("文件格式不正确，请重新选择。", message("licence.txt", encode(licence("F1"))));
		// A null name sends only a remark field, so there is no attachment.
		assertEquals("请选择要上传的附件。", message(null, new byte[] {'x'}));
		// One byte over 1000 × 1024 = 1024000.
		assertEquals("附件不能大于1000K，请重新选择。", message("big.quatedex", new byte[1024001]));
	}

	@Test
	public void refusesLicenceOfAnotherHostOrApplication() throws Exception {
		Properties other = licence("F1");
		other.put("appnShortName", "other");
		assertEquals("导入失败，授权文件的应用简称与当前系统的应用简称不一致。", message(other));
		other = licence("F2");
		// Only the dummy MAC is left, so this host's MAC is not in the list.
		other.put("macAddres", "00:00:00:00:00:01");
		assertEquals("导入失败，Mac地址有误。", message(other));
		other = licence("F3");
		// Appending 0 yields an address different from the local one.
		other.put("ipAddress", ComputerUtil.getIpAdress() + "0");
		assertEquals("导入失败，IP地址有误。", message(other));
	}

	@Test
	public void refusesReusedFileIdAndCreateTimeAfterToday() throws Exception {
		assertEquals("导入授权文件成功。", message(licence("F1")));
		// Importing the same fileId F1 a second time is refused as a reuse.
		assertEquals("导入失败，授权文件已被使用，请勿重复导入。", message(licence("F1")));
		Properties later = licence("F2");
		later.put("createTime", day(1, "yyyy-MM-dd"));
		// A createTime of tomorrow gets the system-time message.
		assertEquals("导入失败，系统时间有误。", message(later));
	}
}
