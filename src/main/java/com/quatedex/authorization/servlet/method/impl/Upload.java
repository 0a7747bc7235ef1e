/*
 * Accepts a multipart upload of an authorization file, stores it under a directory built from the
 * "author" resource bundle, and checks its contents before registering it. handle parses the
 * request and takes the first part that is not a form field and has a non-blank file name. It
 * saves that part, renaming it at random if the name is taken, passes the path through
 * Jmwj.modifyAuthorizationFile and reads a field map from Jmwj.callDecrypt. The application
 * abbreviation, MAC list, IP list, fileId and creation date are then checked in turn, and the
 * first failure writes a JSON message and returns. On success the path and map go into the same
 * servlet context attributes that TimedTask refreshes.
 */
package com.quatedex.authorization.servlet.method.impl;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.servlet.method.Method;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.DateUtils;
import com.quatedex.authorization.util.Jmwj;
import com.quatedex.authorization.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class Upload extends HttpServlet implements Method{

	private static final long serialVersionUID = 1L;
	private Logger log = Logger.getLogger(Upload.class);
	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// JsonUtil.toStr turns this map into the response body. Only the success branch adds
		// "status", so a reply without it means the import failed.
		Map<String,String> result = new HashMap<String, String>();
		
		//获取响应流
		PrintWriter out = response.getWriter();
		//判断用户表单提交是否是multipart/form-data类型
		boolean isMultipart= ServletFileUpload.isMultipartContent(request);
		if(!isMultipart){
			result.put("message", "请检查您的表单的enctype属性，确定是multipart/form-data。");
			out.write(JsonUtil.toStr(result));
			return;
		}
		
		//创建上传文件需要的对象
		DiskFileItemFactory dfif = new DiskFileItemFactory();
		ServletFileUpload parser = new ServletFileUpload(dfif);
		// The limit is 1024000 bytes per file. A larger file makes parseRequest throw
		// FileSizeLimitExceededException, which is answered below with its own message.
		parser.setFileSizeMax(1024000);//最大1000K
		//解析request对象，从中获取上传文件的文件项fileItem---》此时解析servlet对象耗时的
		List<FileItem> items = null;
		
		// FileSizeLimitExceededException is a subclass of FileUploadException, so its catch must
		// stay before the general one or it would never be reached.
		try {
			items = parser.parseRequest(request);
		
			if (items != null) {
				for (FileItem item : items) {
					// Every branch inside this block returns, so only the first qualifying file
					// part is handled and any later parts are ignored.
					if ((!item.isFormField()) && StringUtils.isNotBlank(item.getName())) {
						// Keeps only the text after the last backslash or slash, so a client path
						// such as "C:\\x\\a.quatedex" becomes "a.quatedex".
						String fileName = item.getName().substring(
								Math.max(item.getName().lastIndexOf("\\"), item.getName().lastIndexOf("/")) + 1);
						// The suffix check is case-sensitive, so an upper-case extension is
						// rejected.
						if (!fileName.endsWith(".quatedex")) {
							result.put("message", "文件格式不正确，请重新选择。");
							out.write(JsonUtil.toStr(result));
							return;
						}

						ResourceBundle author = ResourceBundle.getBundle("author");
						// Files go into DataCachePath joined with app_abbr. For example, "/data"
						// and "app" give "/data/app" on a system whose separator is "/".
						String savePath = author.getString("DataCachePath") + File.separator + author.getString("app_abbr");
						File floder = new File(savePath);
						if (!floder.exists() && !floder.isDirectory()) {
							// 如果该文件夹不存在，则创建
							floder.mkdirs();
						}

						// 获得要上传的文件保存目录的真实路径
						String filePath = savePath + File.separator + fileName;
						File file = new File(filePath);

						// A name clash is handled once by switching to a random 32-hex-character
						// name with the same extension, so the uploaded name is not kept.
						if (file.exists()) {
							// 如果文件重复为这个文件生成随机的名字
							filePath = savePath + File.separator + UUID.randomUUID().toString().replace("-", "")
									+ ".quatedex";
							file = new File(filePath);
						}

						try {
							// 该方法不接受文件路径，只接受File文件
							item.write(file);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// 校验授权文件
						if(file.exists()){
							// The path returned here replaces the saved one, and it is this
							// returned path that is decrypted, stored by the service and published
							// in the context.
							filePath = Jmwj.modifyAuthorizationFile(null, filePath,false);
							Map<String, String> fileMsg = Jmwj.callDecrypt(filePath);
							
							// Missing fields default to "" so the equals check below compares
							// against an empty string instead of null. The MAC and IP fields get
							// no such default.
							String appnShortName = fileMsg.get("appnShortName")==null?"":fileMsg.get("appnShortName");
							String useRegion = fileMsg.get("useRegion")==null?"":fileMsg.get("useRegion");
							String remark = fileMsg.get("remark")==null?"":fileMsg.get("remark");
							String macAddress = fileMsg.get("macAddres");
							String terminalId = fileMsg.get("ipAddress");
							
							if(!appnShortName.equals(ResourceBundle.getBundle("author").getString("app_abbr"))){
								log.info("导入失败，授权文件的应用简称与当前系统的应用简称不一致。预期值："+ appnShortName 
										+"，实际值："+ResourceBundle.getBundle("author").getString("app_abbr"));
								result.put("message", "导入失败，授权文件的应用简称与当前系统的应用简称不一致。");
								out.write(JsonUtil.toStr(result));
								return;
							}
							// The field is a comma-separated list that must contain this machine's
							// MAC as an exact element. For example, "A,B" accepts A or B but not
							// "A " with a trailing space.
							if(!Arrays.asList(macAddress.split(",")).contains(ComputerUtil.getMACAddress())){
								log.info("导入失败，Mac地址有误。预期值："+ macAddress +"，实际值："+ComputerUtil.getMACAddress());
								result.put("message", "导入失败，Mac地址有误。");
								out.write(JsonUtil.toStr(result));
								return;
							}
							if(!Arrays.asList(terminalId.split(",")).contains(ComputerUtil.getIpAdress())){
								log.info("导入失败，IP地址有误。预期值："+ terminalId +"，实际值："+ComputerUtil.getIpAdress());
								result.put("message", "导入失败，IP地址有误。");
								out.write(JsonUtil.toStr(result));
								return;
							}
							
							String fileId = fileMsg.get("fileId");
							
							AuthorizationService as = new AuthorizationServiceImpl();
							// check fileId
							if (as.isExist(fileId, ComputerUtil.getIpAdress(), ComputerUtil.getMACAddress())) {
								result.put("message", "导入失败，授权文件已被使用，请勿重复导入。");
								out.write(JsonUtil.toStr(result));
								return;
							}
							
							String createTime = fileMsg.get("createTime");
							String currTime = DateUtils.getDateFormat("yyyy-MM-dd");
							// Both dates use the yyyy-MM-dd pattern, so only the day is compared
							// and the time of day is ignored.
							if(DateUtils.getTimeBetween(currTime, createTime, "yyyy-MM-dd")<0){
								result.put("message", "导入失败，系统时间有误。");
								out.write(JsonUtil.toStr(result));
								return;
							}
							
							if(as.addAuthorizationFileMsg(appnShortName, useRegion, ComputerUtil.getIpAdress(), 
									ComputerUtil.getMACAddress(), filePath, remark, fileId)){
								result.put("status", "success");
								result.put("message", "导入授权文件成功。");
								
								// These attributes live in the application-wide context rather
								// than the session, so every user sees the new file until
								// TimedTask next overwrites them.
								request.getSession().getServletContext().setAttribute("AuthorFilePath", filePath);
								request.getSession().getServletContext().setAttribute("AuthorFileInfo", fileMsg);
								
								out.write(JsonUtil.toStr(result));
								return;
							}else{
								result.put("message", "添加授权信息失败。");
								out.write(JsonUtil.toStr(result));
								return;
							}
						}else{
							result.put("message", "授权文件导入失败。");
							out.write(JsonUtil.toStr(result));
							return;
						}
					}
				}
			}
			// Reached when the request holds no parts, or only form fields and file inputs with
			// blank names.
			result.put("message", "请选择要上传的附件。");
			out.write(JsonUtil.toStr(result));
		} catch (FileUploadBase.FileSizeLimitExceededException e) {
			e.printStackTrace();
			result.put("message", "附件不能大于1000K，请重新选择。");
			out.write(JsonUtil.toStr(result));
		} catch (FileUploadException e) {
			e.printStackTrace();
			result.put("message", "上传失败，请重试。");
			out.write(JsonUtil.toStr(result));
		}  catch (JSONException e) {
			e.printStackTrace();
			result.put("message", "文件解析失败，请稍后再试。");
			out.write(JsonUtil.toStr(result));
		} 

	}
	
}
