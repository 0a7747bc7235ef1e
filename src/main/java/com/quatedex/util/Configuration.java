/*
 * Loads every key and value of a ResourceBundle into one shared instance and answers lookups by
 * section and key. instance() creates that instance on first call, and init() must run before any
 * lookup, because it creates the map that GetParameter and IsContainsSection read. All pairs are
 * filed as Parameter objects under the single section "Settings", and lookups scan that list
 * ignoring case. reload() clears the init flag so the file is read again into a fresh map.
 */
package com.quatedex.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

public class Configuration
{
	private static Configuration configuration;
    /**
     * Static, so it is shared with every instance, not only the one from instance().
     */
    private static boolean   initilized       = false;
    private static boolean   instancelized    = false;

    /**
     * Maps a section name to a LinkedList of Parameter; ReadIniFile only ever adds "Settings".
     */
    private Map   sectionsMap               = null;
    
    /**
     * 获取配置实例
     * @return
     */
    public static Configuration instance(){
    	// The first call builds the object; later calls return that same object.
    	if (!instancelized)
    	{
    		configuration = new Configuration();
    		instancelized = true;
    	}
    	return  configuration;
    }
    
    /**加载配置文件
     * 
     * @param ConfigFile
     * @return
     * @throws Exception
     */
    public boolean init(String ConfigFile) throws Exception {
         // Once an init has read its file, later calls return true without
         // reading, even for another name.
         if (initilized)
             return  true;
         // A new map replaces any earlier one, so reloaded values replace old ones instead of
         // merging.
         sectionsMap= Collections.synchronizedMap(new HashMap<>());
         // ReadIniFile returns true or throws; on a throw the flag stays false and the map stays
         // empty.
         initilized = ReadIniFile(ConfigFile);
         return initilized;
    }
    
    public boolean reload(String ConfigFile) throws Exception {
    	initilized = false;
    	return init(ConfigFile);
   }
    
    /**读取配置文件
     * 
     * @param ConfigFile
     * @return
     * @throws Exception
     */
    private boolean ReadIniFile(String ConfigFile) throws  Exception
    {
    	String mSection = "Settings";    //这里的key/val是属性文件当中的属性和对应的内容
        String key = null;
        String val = null;

        // The name is a base name on the class path, so "config" finds config.properties.
        ResourceBundle bundle = ResourceBundle.getBundle(ConfigFile); //读取名为ConfigFile的配置文件中的信息
        
        Parameter param = null;
        LinkedList SectionList = new LinkedList();      //普通配置项列表，用于存放通用的配置项
        // The list is stored before it is filled; later additions land in the stored list.
        sectionsMap.put(mSection, SectionList);
        for(Enumeration<String> e = bundle.getKeys() ; e.hasMoreElements() ;)
        {
            key = e.nextElement();				//这里是把bundle中配置文件的属性取出来放在key里面
        	val = bundle.getString(key);		//bundle.getString(key)表示获取配置文件key这个属性对应的内容

        	param = new Parameter(key,val);
            SectionList.addLast(param);

        }
        return  true;
    }
    
    /**判断某欸节点是否存在
     * 
     * @param Section
     * @return
     */
    public boolean IsContainsSection(String Section)
    {
    	if(sectionsMap.containsKey(Section))
    	{
    		return true;
    	}else {
    		return false;
    	}
    }
    
  
    
    /**对取出来的配置属性转换为整型
     * 
     * @param Section
     * @param Entry
     * @return
     */
    public int GetIntParameter(String Section, String Entry){
    	try {
    		// A missing key gives parseInt(null), which throws, so missing and non-numeric values
    		// both give -9999.
    		return Integer.parseInt(GetParameter(Section, Entry));
    	}catch(Exception e) {
    		return -9999;
    	}
    }
    public int GetIntParameter(String Section, String Entry,int idefault){
    	try {
    		return Integer.parseInt(GetParameter(Section, Entry));
    	}catch(Exception e) {
    		return idefault;
    	}
    }
    
    /**获取配置参数
     * 
     * @param Section
     * @param Entry
     * @return
     */
    public String GetParameter(String Section, String Entry){
    	if(!sectionsMap.containsKey(Section))
    	{
    		return null;
    	}
    	
    	LinkedList mTemp = (LinkedList)sectionsMap.get(Section);
    	Parameter cTemp = null;
    	// The first key equal to Entry ignoring case wins, so "port" matches "PORT".
    	for(int i=0;i<mTemp.size();i++)
    	{
    		cTemp = (Parameter)mTemp.get(i);
    		if(cTemp.getKey().compareToIgnoreCase(Entry)==0)
    			return cTemp.getVal();
    	}
    	return  null;
    }

	public Map getSectionsMap() {
		// This is the live map, so changes made by a caller change later lookups.
		return sectionsMap;
	}

	
}
