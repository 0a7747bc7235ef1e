/*
 * Keeps a small properties record on disk in byte-shifted form: fileId, IP, MAC, creation time,
 * app abbreviation and file path. cache writes a plain cache.dragon under getSavePath(), copies it
 * to cache.quatedex with each byte raised by one, and deletes the plain file. decrypt reverses the
 * shift into a temporary file, loads it as properties, deletes that file and returns the six keys,
 * each null when absent. Both methods get their directory from the author bundle and print I/O
 * errors rather than throwing them.
 */
package com.quatedex.authorization.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class DataCacheUtil {

	/**
	 * 缓存信息
	 * @param map
	 */
	public static void cache(Map<String,String> map) {
		Properties prop = new Properties();  
        // Every key must be in map, because Properties, being a Hashtable, rejects null values
        // with a NullPointerException.
        prop.put("fileId", map.get("fileId"));  
        prop.put("ipAddress", map.get("ipAddress"));  
        prop.put("macAddress", map.get("macAddress"));
        prop.put("createTime", DateUtils.getCurrDate(2));
        prop.put("appAbbr", map.get("appAbbr"));
        prop.put("filePath", map.get("filePath"));
      
        // cache does not create the directory; decrypt makes it when missing.
        String fileUrl = getSavePath()+File.separator+"cache.dragon";
        File f=new File(fileUrl);  
        FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(f);
			prop.store(outStream, "create acFile"); 
	        outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // prop.store方法将数据写入到文件，接下来开始对文件加密
		try {
        	InputStream in=new FileInputStream(fileUrl);
        	OutputStream out=new FileOutputStream(getSavePath()+File.separator+"cache.quatedex");
        
        	byte[] buffer =new byte[1024]; 
        	byte[] buffer2=new byte[1024];
        	int r=0; 
        	while( (r=in.read(buffer)) >0){
        		for(int i=0;i<r;i++){
        			// Example: 0x41 becomes 0x42, and 255 wraps to 0 instead of overflowing the
        			// byte.
        			buffer2[i] = (byte) (buffer[i]==(byte)255?0:buffer[i]+1); 
        		}
        		out.write(buffer2, 0, r);
        		out.flush();
        	}
        	in.close();
        	out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	// The plain file is deleted even when writing the shifted copy failed.
    	f.delete(); 
	}
	
	/**
	 * 读取数据缓存文件，解密后返回其中的数据
	 * @return
	 */
	public static Map<String,String> decrypt(){
		String fileUrl =getSavePath()+File.separator+"cache.quatedex";
		File f = new File(fileUrl);
		// With no cache file the map is empty, with no keys at all, rather than holding null
		// values.
		if(!f.exists()) {
			return new HashMap<String,String>();
		}
		
        InputStream in;
        OutputStream out;
        //解密数据后存储的位置  
        String tempUrl =fileUrl+"dec";
        File dest =new File(tempUrl);
        if(!dest.getParentFile().exists()){
        	dest.getParentFile().mkdirs();
        }
    	
        //对源文件进行流解密  
        try {
			in=new FileInputStream(fileUrl);
        	out=new FileOutputStream(tempUrl);
        
        	byte[] buffer =new byte[1024]; 
        	byte[] buffer2=new byte[1024];
        	byte bMax = (byte)255;
        	long size = f.length();
        	int mod = (int) (size % 1024);
        	// Number of 1024-byte reads: a size of 2500 gives mod 452 and div 2, so count is 3.
        	// The loop also stops at end of stream.
        	int div = (int) (size >> 10);
        	int count = mod==0 ? div : div+1;
        	int k = 1;
        	int r=0;
        	while(k<=count &&   (r=in.read(buffer)) >0 ){
        		k++;
        		for(int i=0;i<r;i++){
        			// Inverse of the shift in cache: 0 goes back to 255, and every other byte
        			// drops by one.
        			buffer2[i] = buffer[i]==0?bMax:(byte) (buffer[i]-1); 
        		}
        		out.write(buffer2, 0, r);
        	} 
        	out.close();
        	in.close(); 
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

        //将数据放入到properties后删除生成的解密文件  
        Properties prop = new Properties();  
        try {
			in=new FileInputStream(tempUrl);
			prop.load(in);
        	in.close(); 
		} catch (FileNotFoundException e) {
			// When the temporary file cannot be opened, the method waits one second and reads
			// cache.quatedex itself.
			try {
				Thread.sleep(1000);
				in=new FileInputStream(f);
				prop.load(in);
	        	in.close();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The temporary file is removed whether loading succeeded or not.
			dest.delete();
		}
        
        Map<String,String> map = new HashMap<String,String>();
        map.put("fileId", prop.getProperty("fileId"));
        map.put("ipAddress", prop.getProperty("ipAddress"));
        map.put("macAddress", prop.getProperty("macAddress"));
        map.put("createTime", prop.getProperty("createTime"));
        map.put("appAbbr", prop.getProperty("appAbbr"));
        map.put("filePath", prop.getProperty("filePath"));
        return map;
	}


	/**
	 * The path is DataCachePath, a separator, then app_abbr; a missing key throws
	 * MissingResourceException.
	 */
	public static String getSavePath() {
		ResourceBundle author = ResourceBundle.getBundle("author");
		String savePath = author.getString("DataCachePath")+File.separator+author.getString("app_abbr"); 
		return savePath;
	}
}
