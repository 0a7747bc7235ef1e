/*
 * Records and looks up authorization-file entries for a terminal, choosing the store on each call
 * from the DataCacheMethod key of the author resource bundle: "0" keeps one encrypted map through
 * DataCacheUtil, and any other value uses SQL from a bundle named by the configured DatabaseType.
 * addAuthorizationFileMsg writes the entry that getFilePath and isExist later read, and the
 * database path Base64-encodes the terminal ID and MAC both on insert and in lookups, so stored
 * and queried values match. The list and menu-code methods return empty results. Database work
 * opens a JdbcDao per call, then commits and disconnects before returning.
 */
package com.quatedex.authorization.service.impl;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.util.Base64Util;
import com.quatedex.authorization.util.DataCacheUtil;
import com.quatedex.authorization.util.DateUtils;
import com.quatedex.common.JdbcDao;
import com.quatedex.util.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AuthorizationServiceImpl implements AuthorizationService {

	private Logger log = Logger.getLogger(AuthorizationService.class);
	
	@Override
	public List getAuthorSysList(String authorMsg) throws Exception {
		List<String> result = new ArrayList<String>();
		return result;
	}

	@Override
	public List getMenuList(String ownerSys, String menuCodes) {
		List result = new ArrayList();
		return result;
	}

	@Override
	public List getModelList(String modelIds) {
		List result = new ArrayList();
		return result;
	}

	@Override
	public List getDataTypeList(String dataTypes) {
		List result = new ArrayList();
		return result;
	}

	@Override
	public String getMenuCode(String rootMenuCode, String url) {
		return new String();
	}

	@Override
	public boolean addAuthorizationFileMsg(String appAbbr, String useRegion,
			String terminalId, String macAddress, String filePath,
			String remark, String fileId) {
		//读取数据缓存方式
		String cacheMethod = ResourceBundle.getBundle("author").getString("DataCacheMethod");
		// File mode keeps a single entry. File IDs accumulate in a comma-separated list: an
		// existing "f1" plus fileId "f2" gives "f1,f2". IP, MAC, app abbreviation and path are
		// overwritten with the latest call's values.
		if("0".equals(cacheMethod)){	//缓存到文件
			Map<String,String> cacheMap = DataCacheUtil.decrypt();
			if(cacheMap.isEmpty()){
				cacheMap.put("fileId",fileId);
			}else{
				cacheMap.put("fileId",cacheMap.get("fileId")+","+fileId);
			}
			cacheMap.put("ipAddress",terminalId);
			cacheMap.put("macAddress",macAddress);
			cacheMap.put("appAbbr",appAbbr);
			cacheMap.put("filePath",filePath);
			DataCacheUtil.cache(cacheMap);
			return true;
		}
		//缓存到数据库
		ResourceBundle resource = ResourceBundle.getBundle(Configuration.instance().GetParameter("Settings","DatabaseType"));
		String sql = resource.getString("addAuthorMsg");
		int result = 0;
		JdbcDao jd = new JdbcDao(log);
		try {
			jd.getConnection();
			// Parameter order must match the placeholders of addAuthorMsg. Terminal ID and MAC are
			// stored Base64-encoded. The record key is a fresh UUID whose hyphen-free form is
			// already 32 hex characters, so the substring keeps all of it.
			result = jd.insert(sql, new Object[]{
					useRegion,appAbbr,Base64Util.encoder(terminalId),Base64Util.encoder(macAddress),
					filePath,remark,DateUtils.getCurrTime(1),
					getUUID().substring(0,32),fileId
			});
			jd.commit();
			jd.disConnect();
			// The insert reports the affected row count, and zero rows means nothing was recorded.
			if(result == 0){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 插入失败时回滚并归还连接
			try {
				jd.rollback();
				jd.disConnect();
			} catch (Exception e1) {}
			return false;
		} 
		
	}

	@Override
	public String getFilePath(String terminalId, String macAdress) {
		//读取数据缓存方式
		String cacheMethod = ResourceBundle.getBundle("author").getString("DataCacheMethod");
		if("0".equals(cacheMethod)){	//缓存到文件
			Map<String,String> cacheMap = DataCacheUtil.decrypt();
			// Returns the cached path only when both the stored IP and the stored MAC equal the
			// arguments; any mismatch or an empty cache gives null.
			if(!cacheMap.isEmpty() && cacheMap.get("ipAddress").equals(terminalId) && cacheMap.get("macAddress").equals(macAdress)){
				return cacheMap.get("filePath");
			}else{
				return null;
			}
		}
		//缓存到数据库
		try {
			ResourceBundle resource = ResourceBundle.getBundle(Configuration.instance().GetParameter("Settings","DatabaseType"));
			String sql = resource.getString("getFilePath");
			JdbcDao jd = new JdbcDao(log);
			jd.getConnection();
			// The lookup key is the app_abbr from the author bundle plus the Base64-encoded
			// terminal ID and MAC, matching how addAuthorizationFileMsg stored them; any exception
			// yields null.
			String filePath = jd.queryForString(sql, new Object[]{
					ResourceBundle.getBundle("author").getString("app_abbr"),Base64Util.encoder(terminalId),Base64Util.encoder(macAdress)
					});
			jd.commit();
			jd.disConnect();
			return filePath;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		
	}
	
	@Override
	public boolean updateFilePath(String filePath,String fileId){
		// Updates the database table by file ID regardless of DataCacheMethod; true means only
		// that no exception was thrown.
		JdbcDao jd = new JdbcDao(log);
		try {
			String sql = "update T_AUTHORIZATION_MSG set FILE_PATH = ? where FILE_ID = ?";
			jd.getConnection();
			jd.executeSql(sql, new Object[]{filePath,fileId});
			jd.commit();
			jd.disConnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean isExist(String fileId, String terminalId, String macAdress) {
		//读取数据缓存方式
		String cacheMethod = ResourceBundle.getBundle("author").getString("DataCacheMethod");
		if("0".equals(cacheMethod)){	//缓存到文件
			Map<String,String> cacheMap = DataCacheUtil.decrypt();
			if(cacheMap.isEmpty()){
				return false;
			}
			// In file mode only the cached comma-separated fileId list is consulted: "f1,f2"
			// contains "f2", so the answer is true whatever terminal and MAC are passed.
			if(Arrays.asList(cacheMap.get("fileId").split(",")).contains(fileId)){
				return true;
			}else{
				return false;
			}
		}
		//缓存到数据库
		JdbcDao jd = new JdbcDao(log);
		try {
			String sql = "select count(*) cnt from T_AUTHORIZATION_MSG where FILE_ID = ? and TERMINAL_ID = ? and MAC_ADDRESS = ? ";
			jd.getConnection();
			// Counts rows matching the file ID and the Base64-encoded terminal and MAC. Any
			// positive count means the file is registered, and any error reports false.
			int cnt = jd.queryForInt(sql, new Object[]{fileId,Base64Util.encoder(terminalId),Base64Util.encoder(macAdress)});
			jd.commit();
			jd.disConnect();
			if(cnt > 0){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}

	private String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
	
}
