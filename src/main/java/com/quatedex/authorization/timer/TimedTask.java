/*
 * Runs a daily refresh of the authorization data held in the servlet context. startTask reads
 * execute_time from the "author" bundle, waits until that time today, or tomorrow if it has
 * passed, and then runs echoServer every 24 hours on a one-thread pool. Each run waits a random
 * delay, asks the service for this machine's file path by IP and MAC, passes it through
 * Jmwj.modifyAuthorizationFile, and republishes AuthorFilePath and AuthorFileInfo, the same
 * attributes that Upload sets.
 */
package com.quatedex.authorization.timer;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.authorization.service.impl.AuthorizationServiceImpl;
import com.quatedex.authorization.util.ComputerUtil;
import com.quatedex.authorization.util.Jmwj;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;

import org.json.JSONException;

/**
 * @ClassName: TimedTask
 * @Description: 定时任务
 * 
 */
public class TimedTask {

	private AuthorizationService authorizationService = new AuthorizationServiceImpl();

	private static TimedTask task = new TimedTask();

	private TimedTask() {
	}

	public static TimedTask getInstance() {
		return task;
	}

	public void startTask(ServletConfig config) {
		// Each call builds a new executor, so calling startTask twice leaves two independent daily
		// schedules running.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		long oneDay = 24 * 60 * 60 * 1000;
		String times = ResourceBundle.getBundle("author").getString("execute_time");
		long initDelay = getTimeMills(times) - System.currentTimeMillis();  
		// For example, with execute_time 02:00:00 and the current time 03:00, the delay is
		// -3,600,000 ms. Adding a day gives 82,800,000 ms, so the first run comes 23 hours later.
		initDelay = initDelay >= 0 ? initDelay : (oneDay + initDelay);  

		echoServer es = new echoServer();
		es.setConfig(config);
		executor.scheduleAtFixedRate(es, initDelay, oneDay, TimeUnit.MILLISECONDS);
	}

    class echoServer implements Runnable {

    	private ServletConfig config;
		
		public void setConfig(ServletConfig config) {
			this.config = config;
		}

		@Override
        public void run() {
			Random r=new Random();
			// nextInt(5000) returns a value from 0 to 4999 ms.
			int delayTime=r.nextInt(5000);//毫秒
			
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// 获取授权文件路径
			String fileName = authorizationService.getFilePath(ComputerUtil.getIpAdress(),ComputerUtil.getMACAddress());
			Jmwj.modifyAuthorizationFile(null, fileName,true);
			// The path is published before decryption, so if callDecrypt throws JSONException,
			// AuthorFilePath is updated while AuthorFileInfo keeps its previous value.
			config.getServletContext().setAttribute("AuthorFilePath", fileName);
			try {
				config.getServletContext().setAttribute("AuthorFileInfo", Jmwj.callDecrypt(fileName));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
        }
    }

    /**
     *
     * 输入time获取时间戳
     *
     * @param time   小时:分钟:秒
     */

    private static long getTimeMills(String time) {
        try {
        	// time must match HH:mm:ss. Otherwise parse throws ParseException and the method
        	// returns 0.
        	DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            DateFormat dayFormat = new SimpleDateFormat("yy-MM-dd");
            // This combines today's date, formatted and read back with a two-digit year, with the
            // configured time, and parses it in the default time zone.
            Date curDate = dateFormat.parse(dayFormat.format(new Date()) + " " + time);
            return curDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
