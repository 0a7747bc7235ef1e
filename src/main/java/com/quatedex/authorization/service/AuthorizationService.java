package com.quatedex.authorization.service;

import java.util.List;

import org.json.JSONException;

/**
 * Reads and records license file details for one terminal, keyed by its IP address and MAC
 * address. getFilePath, isExist and addAuthorizationFileMsg all take the same terminal and MAC
 * pair. A lookup only finds a record when it is given the same values that were used when the
 * record was saved.
 */
public interface AuthorizationService {
	
	/**
	 * 
	 * <li>@Description:获得子系统信息列表</li>
	 * @param authorMsg 授权子系统菜单信息
	 * @return  返回列表
	 * @throws JSONException
	 * @throws Exception
	 */
	public List getAuthorSysList(String authorMsg) throws JSONException, Exception;
	
	/**
	 * 
	 * <li>@Description:获得授权系统菜单列表</li>
	 * @param ownerSys 原系统
	 * @param menuCodes 菜单编码
	 * @return 返回列表
	 */
	public List getMenuList(String ownerSys,String menuCodes);
	
	/**
	 * 
	 * <li>@Description:建模信息列表</li>
	 * @param modelIds
	 * @return
	 */
	public List getModelList(String modelIds);
	
	/**
	 * 
	 * <li>@Description:获取数据信息列表</li>
	 * @param dataTypes
	 * @return
	 */
	public List getDataTypeList(String dataTypes);	
	
	/**
	 * 
	 * <li>@Description: 获得授权的菜单编码信息</li>
	 * @param rootMenuCode 原系统编码
	 * @param menuCodes 菜单编码
	 * @return
	 */
	public String getMenuCode(String rootMenuCode,String menuCodes);
	
	/**
	 * 
	 * <li>@Description:把授权文件信息保存至数据库表</li>
	 * @param appAbbr 应用简称
	 * @param useRegion 使用地区
	 * @param terminalId 终端ID，IP地址
	 * @param macAddress MAC地址
	 * @param filePath 授权文件路径
	 * @param remark 其他信息，备注
	 * @param fileId 文件编码，ID
	 * @return 
	 * boolean
	 */
	public boolean addAuthorizationFileMsg(String appAbbr,String useRegion,String terminalId,String macAddress,String filePath,String remark,String fileId);
	
	/** 
	 * <li>@Description:获得授权文件路径</li>
	 * <li>@param terminalId 终端ID，IP地址
	 * <li>@param macAdress MAC地址
	 * @return String
	 */
	public String getFilePath(String terminalId,String macAdress);
	
	/** 
	 * <li>@Description:更新授权文件路径</li>
	 * @param filePath
	 * @param fileId 
	 * @return 
	 * boolean
	 */
	public boolean updateFilePath(String filePath,String fileId);
	
	/** 
	 * <li>@Description: 判断文件是否存在</li>
	 * <li>@param fileId 文件ID
	 * <li>@param terminalId 终端ID，IP地址
	 * <li>@param macAdress MAC地址
	 * @return 
	 * boolean
	 */
	public boolean isExist(String fileId,String terminalId,String macAdress);
}
