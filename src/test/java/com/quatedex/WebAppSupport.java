/*
 * Shared helper for the web tests. It starts the application from src/main/webapp under /security
 * on Jetty, builds licence property sets for this host, writes them in the licence file format,
 * and sends GET and multipart upload requests with the JDK HTTP client. reset lazily starts one
 * shared instance and records its port, which get and upload rely on, so reset must run before
 * either. Tests share its save directory and servlet context, so each one begins with reset.
 */
package com.quatedex;

import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.util.ComputerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试辅助：以web.xml启动应用，生成授权文件（结束日期均早于今天），发送请求
 */
public class WebAppSupport {

	/**
	 * Directory where the tests write licence files and read back the ones the application saves.
	 */
	public static final File SAVE_DIR = new File("target/test-data/demo");
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Shared instance and its port, set on the first reset and kept for the rest of the JVM.
	 */
	private static WebAppContext webapp;
	private static int port;

	/** 启动一个新的应用实例 */
	public static WebAppContext startWebApp() throws Exception {
		// Port 0 lets the operating system pick a free port.
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/security");
		// Parent-first loading makes classes the tests call directly, such as
		// AuthorizationServiceImpl, the same classes the application uses.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		return context;
	}

	/** 共用的应用实例，清空授权文件及上下文中的授权信息 */
	public static WebAppContext reset() throws Exception {
		if (webapp == null) {
			webapp = startWebApp();
			// Read after start, since port 0 only turns into a real port once the connector is
			// open.
			port = ((ServerConnector) webapp.getServer().getConnectors()[0]).getLocalPort();
		}
		SAVE_DIR.mkdirs();
		// Deleting every file removes licence files and the cache file the application keeps here,
		// so no earlier test's record is found.
		for (File f : SAVE_DIR.listFiles()) {
			f.delete();
		}
		// Drops the licence path and parsed info that a previous test may have published in the
		// shared context.
		webapp.getServletContext().removeAttribute("AuthorFilePath");
		webapp.getServletContext().removeAttribute("AuthorFileInfo");
		return webapp;
	}

	/**
	 * Today's date shifted by offset days, in the given pattern; day(-1, "yyyy-MM-dd") is
	 * yesterday.
	 */
	public static String day(int offset, String pattern) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
	}

	/** 本机的授权文件，已于昨天到期 */
	public static Properties licence(String fileId) {
		Properties p = new Properties();
		p.put("appnShortName", "demo");
		// Comma-separated list: a dummy address first, this host's MAC second.
		p.put("macAddres", "00:00:00:00:00:01," + ComputerUtil.getMACAddress());
		p.put("ipAddress", ComputerUtil.getIpAdress());
		p.put("fileId", fileId);
		p.put("fileName", fileId);
		// Dates run from 30 days ago to yesterday, so the licence has already ended when a test
		// uses it.
		p.put("createTime", day(-30, "yyyy-MM-dd"));
		p.put("applyTime", day(-30, "yyyy-MM-dd"));
		p.put("beginTime", day(-30, "yyyy-MM-dd"));
		p.put("endTime", day(-1, "yyyy-MM-dd"));
		p.put("useRegion", "测试地区");
		p.put("remark", "测试");
		// Grants per subsystem: each comma-separated item is code&days, with -99 used for the
		// entry the menu tree shows without a day limit.
		p.put("menu", "{\"sys\":\"0000&100,0001&-99,0002&10\"}");
		// menuInfo gives each code a parent code; 1000 is a root that the sys grant does not list.
		p.put("menuInfo", "{\"0000\":{\"code\":\"0000\",\"pcode\":\"\",\"name\":\"系统\",\"url\":\"page/index.html\"},"
				+ "\"0001\":{\"code\":\"0001\",\"pcode\":\"0000\",\"name\":\"菜单一\",\"url\":\"page/one.html\"},"
				+ "\"0002\":{\"code\":\"0002\",\"pcode\":\"0000\",\"name\":\"菜单二\",\"url\":\"page/two.html\"},"
				+ "\"1000\":{\"code\":\"1000\",\"pcode\":\"\",\"name\":\"报表\",\"url\":\"page/report.html\"}}");
		// Model and data grants use the same code&days form, without a subsystem key.
		p.put("model", "m1&-99,m2&5");
		p.put("modelInfo", "{\"m1\":{\"code\":\"m1\",\"pcode\":\"\",\"name\":\"模型一\"},\"m2\":{\"code\":\"m2\",\"pcode\":\"\",\"name\":\"模型二\"}}");
		p.put("data", "d1&200");
		p.put("dataInfo", "{\"d1\":{\"code\":\"d1\",\"pcode\":\"\",\"name\":\"数据一\"}}");
		return p;
	}

	/** 授权文件格式：属性文件的每个字节加一 */
	public static byte[] encode(Properties p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		byte[] bytes = out.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte goes up by one, e.g. '#' (0x23) is written as '$' (0x24).
			bytes[i]++;
		}
		return bytes;
	}

	/** 不经导入直接保存授权文件并登记 */
	public static String store(Properties p) throws Exception {
		// Named after fileId, whereas an upload keeps the uploaded file name.
		File file = new File(SAVE_DIR, p.getProperty("fileId") + ".quatedex");
		Files.write(file.toPath(), encode(p));
		// Records the path for this host's IP and MAC through the service directly, so lookups
		// find the file without the upload servlet.
		new AuthorizationServiceImpl().addAuthorizationFileMsg("demo", "", ComputerUtil.getIpAdress(),
				ComputerUtil.getMACAddress(), file.getPath(), "", p.getProperty("fileId"));
		return file.getPath();
	}

	/**
	 * Headers come as alternating name and value strings, e.g. "X-Requested-With",
	 * "XMLHttpRequest"; with none given the builder is left alone.
	 */
	public static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/security/" + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> upload(String fileName, byte[] content) throws Exception {
		String boundary = "quatedexBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A null fileName sends a plain form field named remark instead of a file part, which lets
		// tests submit a form with no attachment.
		String disposition = fileName == null ? "name=\"remark\"" : "name=\"file\"; filename=\"" + fileName + "\"";
		// Part header, blank line, raw content, then the closing boundary with trailing dashes,
		// all with CRLF line ends.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Always posts to the upload method of LicenseManagerServlet.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/security/LicenseManagerServlet?method=upload"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}
}
