/*
 * Reads, rewrites and re-saves an authorization file in Java properties format whose bytes are
 * stored shifted up by one. encrypt adds 1 to each byte into a sibling "soft" file, and decrypt
 * subtracts 1 into a sibling "dec" file. callDecrypt, callDecrypts and getModelIds decrypt first
 * and then parse the "dec" file with getMenu or getMenus, which delete it when done.
 * modifyAuthorizationFile reduces the remaining day counts with modifyDay, recomputes the expiry
 * flags, saves through saveAcFileToDisk and moves the encoded result over the original. modifyDay
 * reports its result through the static delayStr, so that field must be read right after each
 * call.
 */
package com.quatedex.authorization.util;

import com.quatedex.demo.service.DemoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加密文件操作类
 * 
 */
public class Jmwj {

	public static final String KIND = "AES";
	/**
	 * At each call site the four parts are concatenated in the order k1, k2, k3, k4 and passed as
	 * the password argument.
	 */
	public static final String k1 = "KEY_PART_1_PLACEHOLDER";
	public static final String k2 = "KEY_PART_2_PLACEHOLDER";
	public static final String k3 = "KEY_PART_3_PLACEHOLDER";
	public static final String k4 = "KEY_PART_4_PLACEHOLDER";

	/**
	 * modifyDay sets this to "1" when every entry it processed is used up and to "0" otherwise,
	 * and modifyAuthorizationFile reads it right after each such call.
	 */
	private static String delayStr = "";
	private static Logger log = Logger.getLogger(Jmwj.class);

	/**
	 * 解密目录下所有的acfile文件
	 * 
	 * @param filePath
	 * @return 返回所有解密内容
	 * */
	public static Map<String, String> callDecrypts(String filePath) throws JSONException {
		// 解密文件
		StringBuffer pas = new StringBuffer();
		// For a non-blank path, decrypts into filePath + "dec" and lets getMenus parse that file
		// and delete it; a blank path gives an empty map.
		pas.append(k1).append(k2).append(k3).append(k4);

		if (StringUtils.isNotBlank(filePath)) {
			File deFile = new File(filePath);
			decrypt(deFile, pas.toString());// 解密操作
			// getMenus returns null when no "dec" file exists, for example because the source file
			// was missing and decrypt returned early.
			return getMenus(filePath + "dec");
		}
		return new HashMap<String, String>();
	}

	/**
	 * 解密文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @return
	 * */
	public static Map<String, String> callDecrypt(String filePath) throws JSONException {
		// 解密文件
		StringBuffer pas = new StringBuffer();
		// Same sequence as callDecrypts, but getMenu returns an empty map rather than null when
		// the decrypted file is missing.
		pas.append(k1).append(k2).append(k3).append(k4);

		if (StringUtils.isNotBlank(filePath)) {
			File deFile = new File(filePath);
			decrypt(deFile, pas.toString());// 解密操作
			return getMenu(filePath + "dec");
		}
		return new HashMap<String, String>();
	}

	/**
	 * Inverse of encrypt: writes each byte of f minus one, with 0 wrapping to 0xff, to the
	 * absolute path plus "dec". For example, bytes 0x42 0x00 become 0x41 0xff. A missing f returns
	 * silently, and I/O errors are printed rather than thrown.
	 */
	public static void decrypt(File f, String password) {
		if (!f.exists())
			return;
		String fileUrl = f.getAbsolutePath();
		String tempUrl = fileUrl + "dec";
		File dest = new File(tempUrl);
		if (!dest.getParentFile().exists()) {
			dest.getParentFile().mkdirs();
		}
		try {
			InputStream input = new FileInputStream(fileUrl);
			OutputStream out = new FileOutputStream(tempUrl);
			byte[] buffer = new byte[1024];
			byte[] buffer2 = new byte[1024];
			byte maxByte = (byte) 0xff;
			long size = f.length();
			// count is the number of 1024-byte blocks rounded up: a size of 2500 gives mod 452 and
			// div 2, so count is 3. The loop still stops early when read returns no bytes.
			int mod = (int) (size % (1 << 10));
			int div = (int) (size >> 10);
			int count = mod == 0 ? div : (div + 1);

			for (int k = 1; k <= count; k++) {
				int r = input.read(buffer);
				if (r > 0) {
					for (int i = 0; i < r; i++) {
						byte b = buffer[i];
						// Each byte is reversed independently, so no block boundary or state
						// carries over between reads.
						buffer2[i] = b == 0 ? maxByte : --b;
					}

					// Only r bytes are written, so a short last block does not carry leftover
					// bytes from the previous block in buffer2.
					out.write(buffer2, 0, r);
				} else {
					break;
				}
			}
			out.close();
			input.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Lines are appended without separators, so the lines "a" and "b" come back as "ab". On an I/O
	 * error the method returns null.
	 */
	public static String readFile(String filePath) {
		StringBuffer sb = new StringBuffer("");
		try {

			FileReader reader = new FileReader(filePath);
			BufferedReader br = new BufferedReader(reader);
			String str = null;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			br.close();
			reader.close();
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 得到路径
	 * 
	 * @param relativePath
	 * @return
	 */

	public static String getFilePath(String relativePath) {
		// Takes the directory path of DemoService's class location and keeps only what comes
		// before the first "demo". For example, "/app/classes/com/x/demo/service/" plus "conf/a"
		// gives "/app/classes/com/x/conf/a". A "demo" earlier in the path cuts there instead.
		String filePath = DemoService.class.getResource("").getPath();
		filePath = filePath.split("demo")[0];

		return filePath + relativePath;
	}

	/**
	 * 获取acFile文件变量
	 * 
	 * @param filePath
	 * @return Map
	 */
	public static Map<String, String> getMenus(String filePath) throws JSONException {
		// Parses the "menu" property as a JSON object whose values are comma lists of
		// "code&value". It keeps only the codes whose value is positive or -99, so
		// {"m":"a&5,b&0,c&-99"} gives {a=5, c=-99}. A code repeated across modules keeps the last
		// value seen.
		File f = new File(filePath);
		if (!f.exists())
			return null;

		InputStream in;
		try {
			in = new FileInputStream(f);
			Properties properties = new Properties();
			properties.load(in);
			in.close();
			String menuStrs = properties.getProperty("menu");// 得到功能授权数据
			if (StringUtils.isBlank(menuStrs)) {
				return new HashMap<String, String>();
			}
			JSONObject json = new JSONObject(menuStrs);
			Map<String, String> useAbleMenu = new HashMap<String, String>();
			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = json.getString(key);// 模块的权限
				if (StringUtils.isNotBlank(value)) {
					String[] ss = value.split(",");
					for (String menuStr : ss) {
						String[] array = menuStr.split("&");
						// An item without "&" or with a non-numeric value throws an unchecked
						// exception, which escapes after the finally block runs.
						if (Integer.parseInt(array[1]) > 0 || "-99".equals(array[1])) {
							useAbleMenu.put(array[0], array[1]); // 功能编码+功能授权值
						}
					}
				}
			}
			return useAbleMenu;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block deletes the decrypted file on every path past the existence check,
			// including the early return for a blank menu.
			deleteFile(filePath);
		}
		return null;
	}

	/**
	 * 获取证书文件剩余功能模块对应的模块编码
	 * 
	 * @param filePath
	 * @return 以逗号分隔、带单引号的模块编码字符串
	 */
	public static String getModelIds(String filePath) throws JSONException {
		// 解密文件
		StringBuffer pas = new StringBuffer();
		// Returns the live module codes quoted and comma-joined, for example model "A&3,B&0,C&-99"
		// gives "'A','C'". Every other outcome gives "".
		pas.append(k1).append(k2).append(k3).append(k4);

		if (StringUtils.isNotBlank(filePath)) {
			File deFile = new File(filePath);
			decrypt(deFile, pas.toString());// 解密操作
			Map<String, String> map = getMenu(filePath + "dec");
			if (map != null && map.size() > 0) {
				String model = map.get("model");
				if (StringUtils.isBlank(model)) {
					return "";
				}
				String[] models = model.split(",");
				int len = models.length;
				StringBuffer ids = new StringBuffer();
				String tmp;
				for (int i = 0; i < len; i++) {
					tmp = models[i];
					// An item counts as live when its second part is -99 or a positive number, the
					// same rule used by getMenus and isMenuDelay.
					if (tmp.split("&")[1].equals("-99") || Integer.parseInt(tmp.split("&")[1]) > 0) {
						ids.append(new StringBuilder("'").append(tmp.split("&")[0]).append("',").toString());
					}
				}

				if (ids.length() > 0) {
					// Removes the trailing comma; when no item qualifies, control falls through to
					// the empty result below.
					return ids.substring(0, ids.length() - 1);
				}
			} else {
				return "";
			}
		}
		return "";
	}

	/**
	 * 获取acFile文件变量
	 * 
	 * @param filePath
	 * @return Map
	 */
	public static Map<String, String> getMenu(String filePath) throws JSONException {
		// Always returns a map. It is empty when the file is missing or loading hits a
		// non-FileNotFound IOException, and the file is deleted in the finally block either way.
		Map<String, String> map = new HashMap<String, String>();
		File f = new File(filePath);
		if (!f.exists())
			return map;
		InputStream in;
		Properties properties = new Properties();
		try {
			in = new FileInputStream(f);
			properties.load(in);
			in.close();
		} catch (FileNotFoundException e1) {
			// The file passed the exists check but could not be opened, so this waits one second
			// and tries once more. If that retry fails too, parsing continues with empty
			// properties.
			try {
				// 如果文件不存在
				Thread.sleep(1000L);
				in = new FileInputStream(f);
				properties.load(in);
				in.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return map;
		} finally {
			deleteFile(filePath);
		}
		map.put("macAddres", properties.getProperty("macAddres"));
		map.put("remark", properties.getProperty("remark"));
		map.put("useRegion", properties.getProperty("useRegion"));
		map.put("fileName", properties.getProperty("fileName")); // 文件名称
		// Only fileId, createTime, beginTime and endTime are forced to "" when absent; the other
		// copied values may be null.
		map.put("fileId", properties.getProperty("fileId") == null ? "" : properties.getProperty("fileId")); // 文件ID
		map.put("ipAddress", properties.getProperty("ipAddress"));
		map.put("appnShortName", properties.getProperty("appnShortName"));
		map.put("createTime", properties.getProperty("createTime") == null ? "" : properties.getProperty("createTime"));
		map.put("applyTime", properties.getProperty("applyTime"));
		map.put("beginTime", StringUtils.isBlank(properties.getProperty("beginTime")) ? "" : properties.getProperty("beginTime"));
		map.put("endTime", StringUtils.isBlank(properties.getProperty("endTime")) ? "" : properties.getProperty("endTime"));
		// 功能授权标识 1过期 0有效
		if (StringUtils.isNotBlank(properties.getProperty("menu"))) {
			String menuStrs = properties.getProperty("menu");// 得到功能授权数据
			map.put("menu", menuStrs);
			JSONObject json = new JSONObject(menuStrs);
			Iterator it = json.keys();
			boolean isDelay = true;
			while (it.hasNext()) {
				String str = json.getString((String) it.next());
				if (!isMenuDelay(str)) {
					isDelay = false;
				}
			}
			if (isDelay) {
				map.put("menuFlag", "1");
			} else {
				map.put("menuFlag", "0");
			}
		} else {
			map.put("menu", "");
			// Without menu data, expiry falls back to endTime with its dashes removed, turning
			// yyyy-MM-dd into yyyyMMdd to match the current-date format.
			String endTime = properties.getProperty("endTime").replaceAll("-", "");
			String currTime = DateUtils.getCurrDate(1);
			if (isExpired(currTime, endTime, "yyyyMMdd")) {
				map.put("menuFlag", "1");
			} else {
				map.put("menuFlag", "0");
			}
		}
		// 数据授权标识 1过期 0有效
		if (StringUtils.isNotBlank(properties.getProperty("data"))) {
			String menuStrs = properties.getProperty("data");// 得到数据授权数据
			map.put("data", menuStrs);
			if (isMenuDelay(menuStrs)) {
				map.put("dataFlag", "1");
			} else {
				map.put("dataFlag", "0");
			}
		} else {
			map.put("data", "");
			// A missing data entry counts as expired, so dataFlag is "1"; the model block below
			// does the same.
			map.put("dataFlag", "1");
		}
		// 模块授权标识 1过期 0有效
		if (StringUtils.isNotBlank(properties.getProperty("model"))) {
			String menuStrs = properties.getProperty("model");// 得到模块授权数据
			map.put("model", menuStrs);
			if (isMenuDelay(menuStrs)) {
				map.put("modelFlag", "1");
			} else {
				map.put("modelFlag", "0");
			}
		} else {
			map.put("model", "");
			map.put("modelFlag", "1");
		}
		// isActive is copied only when present, which lets modifyAuthorizationFile tell whether an
		// activation date was ever recorded.
		if (properties.getProperty("isActive") != null) {
			map.put("isActive", properties.getProperty("isActive"));
		}
		// 功能授权操作次数
		if (StringUtils.isNotBlank(properties.getProperty("modifyTimes"))) {
			map.put("modifyTimes", properties.getProperty("modifyTimes"));
		} else {
			map.put("modifyTimes", "");
		}
		// 是否时间修改
		if (StringUtils.isNotBlank(properties.getProperty("isTimeModify"))) {
			map.put("isTimeModify", properties.getProperty("isTimeModify"));
		} else {
			map.put("isTimeModify", "");
		}
		// 最新一次功能授权操作时间
		if (StringUtils.isNotBlank(properties.getProperty("modifyDate"))) {
			map.put("modifyDate", properties.getProperty("modifyDate"));
		} else {
			map.put("modifyDate", "");
		}
		if (StringUtils.isNotBlank(properties.getProperty("menuInfo"))) {
			map.put("menuInfo", properties.getProperty("menuInfo"));
		}
		if (StringUtils.isNotBlank(properties.getProperty("dataInfo"))) {
			map.put("dataInfo", properties.getProperty("dataInfo"));
		}
		if (StringUtils.isNotBlank(properties.getProperty("modelInfo"))) {
			map.put("modelInfo", properties.getProperty("modelInfo"));
		}
		return map;
	}

	/**
	 * 删除文件
	 * 
	 * @param filePath
	 */
	public static void deleteFile(String filePath) {
		// Only regular files are removed; missing paths and directories are left alone.
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}

	/**
	 * 保存文件
	 * 
	 * @param prop
	 * @param filePath
	 * @throws Exception
	 */
	public static void saveAcFileToDisk(Properties prop, String filePath) throws Exception {
		// Writes the properties to filePath, produces the encoded copy at filePath + "soft" and
		// then deletes the plain file. The caller must move the "soft" file into place. Failures
		// while writing the plain file propagate.
		File myFile = new File(filePath);
		FileOutputStream outStream = new FileOutputStream(myFile);
		prop.store(outStream, "create acFile");
		outStream.close();
		StringBuffer pas = new StringBuffer();
		pas.append(k1).append(k2).append(k3).append(k4);
		encrypt(myFile, pas.toString());
		deleteFile(filePath);

	}

	/**
	 * 加密
	 * 
	 * @param f
	 *            文件
	 * @param password
	 *            密码
	 */
	public static void encrypt(File f, String password) {
		// Adds one to each byte, wrapping 0xff to 0, and writes the result to the absolute path
		// plus "soft". For example, 0x41 becomes 0x42 and 0xff becomes 0x00.
		String fileUrl = f.getAbsolutePath();
		String destFile = f.getAbsolutePath() + "soft";
		try {
			InputStream in = new FileInputStream(fileUrl);
			OutputStream out = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024];
			byte[] buffer2 = new byte[1024];
			int r;
			while ((r = in.read(buffer)) > 0) {
				for (int i = 0; i < r; i++) {
					byte b = buffer[i];
					buffer2[i] = b == (byte) 0xff ? 0 : ++b;
				}
				out.write(buffer2, 0, r);
				out.flush();
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 修改文件 更新权限时间和是否过期
	 * 
	 * @param filePath
	 */
	public static String modifyAuthorizationFile(Map<String, String> fileMap, String filePath, boolean isTime) {
		// Returns filePath when the file was rewritten or deliberately left as is, and "" when the
		// path is blank, the file is missing or any step throws.
		if (StringUtils.isBlank(filePath) || !new File(filePath).exists())
			return "";

		File f = new File(filePath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		// The file's last-modified day is formatted as yyyyMMdd so it can be compared with the
		// current day in the same form.
		cal.setTimeInMillis(f.lastModified());
		String modifyTime = sdf.format(cal.getTime());
		// 如果是时间点中运行项目，则判断文件是否有修改，如果有，则等待明天再进行判断
		if (isTime && modifyTime.equals(DateUtils.getCurrDate(1))) {
			log.info("--------------------文件已修改--------------------");
			return filePath;
		}
		if (fileMap == null || fileMap.isEmpty()) {
			try {
				fileMap = callDecrypt(filePath);
			} catch (JSONException e3) {
				log.info("--------------------文件解析出现问题，无法读取到内容。--------------------");
				e3.printStackTrace();
				return filePath;
			}
		}

		try {
			Properties temp = new Properties();
			temp.put("macAddres", StringUtils.isBlank(fileMap.get("macAddres")) ? "" : fileMap.get("macAddres"));
			temp.put("remark", StringUtils.isBlank(fileMap.get("remark")) ? "" : fileMap.get("remark"));
			temp.put("useRegion", StringUtils.isBlank(fileMap.get("useRegion")) ? "" : fileMap.get("useRegion"));
			temp.put("fileName", StringUtils.isBlank(fileMap.get("fileName")) ? "" : fileMap.get("fileName"));// 文件名称
			temp.put("fileId", StringUtils.isBlank(fileMap.get("fileId")) ? "" : fileMap.get("fileId")); // 文件ID
			temp.put("ipAddress", StringUtils.isBlank(fileMap.get("ipAddress")) ? "" : fileMap.get("ipAddress"));
			temp.put("appnShortName", StringUtils.isBlank(fileMap.get("appnShortName")) ? "" : fileMap.get("appnShortName"));
			temp.put("createTime", StringUtils.isBlank(fileMap.get("createTime")) ? "" : fileMap.get("createTime"));
			temp.put("applyTime", StringUtils.isBlank(fileMap.get("applyTime")) ? "" : fileMap.get("applyTime"));
			temp.put("beginTime", StringUtils.isBlank(fileMap.get("beginTime")) ? "" : fileMap.get("beginTime"));
			temp.put("endTime", StringUtils.isBlank(fileMap.get("endTime")) ? "" : fileMap.get("endTime"));
			temp.put("menuInfo", StringUtils.isBlank(fileMap.get("menuInfo")) ? "" : fileMap.get("menuInfo"));
			temp.put("dataInfo", StringUtils.isBlank(fileMap.get("dataInfo")) ? "" : fileMap.get("dataInfo"));
			temp.put("modelInfo", StringUtils.isBlank(fileMap.get("modelInfo")) ? "" : fileMap.get("modelInfo"));
			// An activation date of today is recorded on the first non-scheduled run; scheduled
			// runs leave it absent.
			if (fileMap.get("isActive") == null) {
				if (!isTime)
					temp.put("isActive", DateUtils.getCurrDate(1));
			} else {
				temp.put("isActive", fileMap.get("isActive"));
			}
			// 创建一个新的文件，加密后替换原授权文件
			String tempPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".dragon";
			// 判断当前系统时间和注册时间的时间差多少天
			String currDate = DateUtils.getCurrDate(1);
			// When no modifyDate was ever stored, the start date with its dashes removed serves as
			// the last modification day.
			String modifyDate = StringUtils.isNotBlank(fileMap.get("modifyDate")) ? fileMap.get("modifyDate") : fileMap.get("beginTime").replaceAll("-", "");
			
			//开始日期
			int result = DateUtils.getTimeBetween(currDate, fileMap.get("beginTime").replace("-", ""), "yyyyMMdd");
			// A negative result takes the not-yet-started branch, which keeps the stored strings,
			// marks every flag "0" and resets modifyTimes to "0".
			if(result >= 0) {
				// 判断当前系统时间和最近一次执行程序时间的时间差多少天
				int between = DateUtils.getTimeBetween(currDate, modifyDate, "yyyyMMdd");
				// On the same day as the last change, day counts stay as they are, flags are
				// recomputed and modifyTimes goes up by one, so "3" becomes "4" and a blank value
				// becomes "1".
				if (between == 0) {
					if (StringUtils.isNotBlank(fileMap.get("menu"))) {
						String menuStrs = fileMap.get("menu");
						temp.put("menu", menuStrs);
						JSONObject json = new JSONObject(menuStrs);
						Iterator it = json.keys();
						boolean isDelay = true;
						while (it.hasNext()) {
							String str = json.getString((String) it.next());
							if (!isMenuDelay(str)) {
								isDelay = false;
							}
						}
						if (isDelay) {
							temp.put("menuFlag", "1");
						} else {
							temp.put("menuFlag", "0");
						}
					} else {
						temp.put("menu", "");
						String endTime = fileMap.get("endTime").replaceAll("-", "");
						String currTime = DateUtils.getCurrDate(1);
						if (isExpired(currTime, endTime, "yyyyMMdd")) {
							temp.put("menuFlag", "1");
						} else {
							temp.put("menuFlag", "0");
						}
					}
					if (StringUtils.isNotBlank(fileMap.get("data"))) {
						String menuStrs = fileMap.get("data");
						temp.put("data", menuStrs);
						if (isMenuDelay(menuStrs)) {
							temp.put("dataFlag", "1");
						} else {
							temp.put("dataFlag", "0");
						}
					}
					if (StringUtils.isNotBlank(fileMap.get("model"))) {
						String menuStrs = fileMap.get("model");
						temp.put("model", menuStrs);
						if (isMenuDelay(menuStrs)) {
							temp.put("modelFlag", "1");
						} else {
							temp.put("modelFlag", "0");
						}
					}
					temp.put("isTimeModify", "0");
					temp.put("modifyDate", modifyDate);
					temp.put("modifyTimes", StringUtils.isBlank(fileMap.get("modifyTimes")) ? "1" : (Integer.parseInt(fileMap.get("modifyTimes").toString()) + 1) + "");
				} else if (between > 0) {
					// 距上次修改已过若干天，扣减剩余授权天数
					if (StringUtils.isNotBlank(fileMap.get("menu"))) {
						// Each module string is passed through modifyDay, which subtracts the
						// elapsed days. For example, "a&5" with between 2 becomes "a&3&5".
						String menuStrs = fileMap.get("menu");
						JSONObject json = new JSONObject(menuStrs);
						Iterator it = json.keys();
						boolean isDelay = true;
						String str;
						StringBuffer menu = new StringBuffer("{");
						while (it.hasNext()) {
							String key = (String) it.next();
							str = json.getString(key);
							menu.append(new StringBuilder("\"").append(key).append("\":\"").append(modifyDay(str, between)).append("\",").toString());
							// delayStr holds the result of the modifyDay call on this same
							// iteration, so any module with a live entry clears isDelay.
							if ("0".equals(delayStr)) {
								isDelay = false;
							}
						}
						// Drops the trailing comma left by the loop and closes the JSON object.
						temp.put("menu", new StringBuilder(menu.substring(0, menu.length() - 1)).append("}").toString());
						if (isDelay) {
							temp.put("menuFlag", "1");
						} else {
							temp.put("menuFlag", "0");
						}
					} else {
						temp.put("menu", "");
						String endTime = fileMap.get("endTime").replaceAll("-", "");
						String currTime = DateUtils.getCurrDate(1);
						if (isExpired(currTime, endTime, "yyyyMMdd")) {
							temp.put("menuFlag", "1");
						} else {
							temp.put("menuFlag", "0");
						}
					}

					if (StringUtils.isNotBlank(fileMap.get("data"))) {
						temp.put("data", modifyDay(fileMap.get("data"), between));
						// dataFlag is taken from delayStr as set by the modifyDay call on the line
						// above, so the order of these two calls matters; the model block relies
						// on the same order.
						temp.put("dataFlag", delayStr);
					} else {
						temp.put("data", "");
						temp.put("dataFlag", "1");
					}

					if (StringUtils.isNotBlank(fileMap.get("model"))) {
						temp.put("model", modifyDay(fileMap.get("model"), between));
						temp.put("modelFlag", delayStr);
					} else {
						temp.put("model", "");
						temp.put("modelFlag", "1");
					}
					temp.put("isTimeModify", "0");
					// Days have now been charged up to today, so modifyDate moves to the current
					// date and the same-day counter restarts at "1".
					temp.put("modifyDate", currDate);
					temp.put("modifyTimes", "1");
				} else {
					// The current date is before the last modification, so no days are subtracted
					// and isTimeModify records "1".
					temp.put("modifyDate", modifyDate);
					temp.put("modifyTimes", fileMap.get("modifyTimes"));
					temp.put("isTimeModify", "1");
				}
			}else {
				//服务还未开始
				temp.put("menu", fileMap.get("menu"));
				temp.put("menuFlag", "0");
				temp.put("data", fileMap.get("data"));
				temp.put("dataFlag", "0");
				temp.put("model", fileMap.get("model"));
				temp.put("modelFlag", "0");
				temp.put("isTimeModify", "0");
				temp.put("modifyDate", "");
				temp.put("modifyTimes", "0");
			}
			// The encoded "soft" file made by saveAcFileToDisk replaces the original, leaving the
			// original path pointing at the updated content.
			saveAcFileToDisk(temp, tempPath);
			Files.move(Paths.get(tempPath + "soft"), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
			return filePath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Subtracts day from each item's count, clamping at 0, and always emits the three-part form
	 * "code&remaining&original". For example, "a&10" with day 3 gives "a&7&10", "a&7&10" with day
	 * 8 gives "a&0&10", and "b&-99" gives "b&-99&-99". Items with any other number of parts are
	 * dropped.
	 */
	public static String modifyDay(String str, int day) {
		String[] menuMsg = str.split(",");
		int len = menuMsg.length;
		StringBuffer sb = new StringBuffer();
		String[] menuDetail;
		int count;
		boolean flag = true;
		for (int i = 0; i < len; i++) {
			menuDetail = menuMsg[i].split("&");
			if (menuDetail.length == 2) {// Module Detail
				if (menuDetail[1].equals("-99")) {
					menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(menuDetail[1]).append("&")
							.append(menuDetail[1]).toString();
					flag = false;
				} else {
					count = Integer.parseInt(menuDetail[1]) - day;
					if (count > 0) {
						flag = false;
					} else {
						count = 0;
					}
					menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(count).append("&").append(menuDetail[1])
							.toString();
				}
				sb.append(menuMsg[i]).append(",");
			} else if (menuDetail.length == 3) {
				if (menuDetail[1].equals("-99")) {
					menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(menuDetail[1]).append("&")
							.append(menuDetail[2]).toString();
					flag = false;
				} else {
					count = Integer.parseInt(menuDetail[1]) - day;
					if (count > 0) {
						flag = false;
					} else {
						count = 0;
					}
					menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(count).append("&").append(menuDetail[2])
							.toString();
				}
				sb.append(menuMsg[i]).append(",");
			}
		}
		// flag stays true only when no item is -99 and none has a positive remaining count, which
		// includes empty input.
		if (flag) {
			delayStr = "1";
		} else {
			delayStr = "0";
		}
		if (sb.length() > 0) {
			return sb.deleteCharAt(sb.length() - 1).toString();
		} else {
			return "";
		}
	}

	/**
	 * 判断是否过期
	 * 
	 * @param currTime
	 * @param expiry
	 * @param dateFormatter
	 * @return
	 */
	public static boolean isExpired(String currTime, String expiry, String dateFormatter) {
		// Only a positive difference counts as expired; a result of zero counts as still valid.
		int between = DateUtils.getTimeBetween(currTime, expiry, dateFormatter);
		if (between <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * 判断文件是否已过期
	 * 
	 * @param str
	 *            功能、模块授权信息
	 * @return 已过期返回true,否则返回false
	 */
	public static boolean isMenuDelay(String str) {
		// Returns false as soon as any item's second part is -99 or positive, otherwise true.
		// Items without "&" are ignored, and only the second part is checked, so "a&0&5" counts as
		// used up. A non-numeric count throws NumberFormatException.
		String[] menuMsg = str.split(",");
		int len = menuMsg.length;
		for (int i = 0; i < len; i++) {
			String[] menuDetail = menuMsg[i].split("&");
			if (menuDetail.length > 1 && (Integer.parseInt(menuDetail[1]) == -99 || Integer.parseInt(menuDetail[1]) > 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 修改文件次数和过期权限
	 * 
	 * @param str
	 * @return
	 */
	public static String modifyMenuDay(String str) {
		// Brings each item to the three-part form without changing any count: "a&5" becomes
		// "a&5&5", three-part items stay unchanged and items of any other shape are dropped.
		String[] menuMsg = str.split(",");
		int len = menuMsg.length;
		String[] menuDetail;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			menuDetail = menuMsg[i].split("&");
			if (menuDetail.length == 2) {// Module Detail
				menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(menuDetail[1]).append("&")
						.append(menuDetail[1]).toString();
			} else if (menuDetail.length == 3) {
				menuMsg[i] = new StringBuilder(menuDetail[0]).append("&").append(menuDetail[1]).append("&")
						.append(menuDetail[2]).toString();
			}else {
				continue;
			}
			sb.append(menuMsg[i]).append(",");
		}
		if (sb.length() > 0) {
			return sb.deleteCharAt(sb.length() - 1).toString();
		} else {
			return "";
		}
	}
}
