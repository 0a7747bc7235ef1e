/*
 * Hands out JDBC connections from c3p0 pools kept in a map keyed by a caller-supplied name,
 * creating a pool on the first request for that name. instance() returns one shared object. On a
 * miss, getConnection() calls initPool(), which loads the configuration and field layouts, reads
 * database and pool settings from the Settings section, and builds a ComboPooledDataSource with a
 * driver and URL chosen by database type. Connections come back with auto-commit off.
 */
package com.quatedex.common;

import com.quatedex.util.Configuration;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class C3p0Pool {
    private static C3p0Pool c3p0Pool;
    private String dbHost;
    private int dbPort;
    private String dbName;
    private String dbType ;
    private String loginName ;
    private String loginPass ;
    private int initialPoolSize;
    private int minPoolSize;
    private int maxPoolSize;
    private int idleTime;
    private boolean testConnectionOnCheckout;
    /**
     * Set once the singleton exists; instance() is synchronized so two first callers cannot both
     * build one.
     */
    private static boolean instancelized = false;
    /**
     * One pool per key passed to getConnection; it is read and written only inside the
     * synchronized getConnection.
     */
    private HashMap<String, ComboPooledDataSource> poolMap=new HashMap<String, ComboPooledDataSource>();
    private Logger log;

    public static synchronized C3p0Pool instance(Logger log) {
        if (false == instancelized) {
            c3p0Pool = new C3p0Pool(log);
            instancelized = true;
        }
        return c3p0Pool;
    }

    public C3p0Pool(Logger log) {
        this.log=log;
    }

    public ComboPooledDataSource initPool() throws Exception {
        // Configuration and field-layout failures are only logged, so the settings below are still
        // read and a pool is still built from whatever the configuration holds.
        if (!Configuration.instance().init(Globals.CONFIGFILE)) {
            log.error("config Error: " + Globals.CONFIGFILE);
        }
        if (!FieldInfo.instance().init()) {
            log.error("field info Error");
        }
        if (!Configuration.instance().init(Globals.CONFIGFILE)) {
            log.error("config Error: " + Globals.CONFIGFILE);
        }
        log.info("读取配置文件："+Globals.CONFIGFILE);
        this.dbHost = Configuration.instance().GetParameter("Settings","DatabaseServer");
        this.dbPort = Configuration.instance().GetIntParameter("Settings","DatabasePort");
        this.dbName = Configuration.instance().GetParameter("Settings","DatabaseName");
        this.loginName = Configuration.instance().GetParameter("Settings","LoginName");
        this.loginPass = Configuration.instance().GetParameter("Settings","LoginPass");
        this.dbType = Configuration.instance().GetParameter("Settings","DatabaseType");
        this.idleTime = Configuration.instance().GetIntParameter("Settings","MaxIdleTime");
        this.minPoolSize =Configuration.instance().GetIntParameter("Settings","MinPoolSize");
        this.maxPoolSize=Configuration.instance().GetIntParameter("Settings","MaxPoolSize");
        this.initialPoolSize = Configuration.instance().GetIntParameter("Settings","InitialPoolSize");
        String testConnectionOnCheckoutStr = Configuration.instance().GetParameter("Settings", "testConnectionOnCheckout");
        // Only the exact lowercase text true turns on checkout testing; a missing value, TRUE or
        // yes all leave it off.
        this.testConnectionOnCheckout = "true".equals(testConnectionOnCheckoutStr);
        log.info("dbType:"+dbType);
        ComboPooledDataSource cpDs = new ComboPooledDataSource();
        // 数据源
        if (dbType.equals(Globals.DB_TYPE_ORACLE)) {
            cpDs.setDriverClass("oracle.jdbc.driver.OracleDriver");
            cpDs.setJdbcUrl(buildDB_URL());
        } else if (dbType.equals(Globals.DB_TYPE_POSTGRESQL)) {
            cpDs.setDriverClass("org.postgresql.Driver");
            cpDs.setJdbcUrl(buildDB_URL());
        } else if (dbType.equals(Globals.DB_TYPE_MYSQL)) {
            cpDs.setDriverClass("com.mysql.jdbc.Driver");
            cpDs.setJdbcUrl(buildDB_URL());
        } else {// SQL Server数据库
            // Any type not matching the Oracle, PostgreSQL or MySQL names lands here, including
            // the SqlServer constant and misspelled values.
            cpDs.setDriverClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            cpDs.setJdbcUrl(buildDB_URL());
        }
        cpDs.setUser(loginName);
        cpDs.setPassword(loginPass);
        cpDs.setInitialPoolSize(initialPoolSize);
        cpDs.setMinPoolSize(minPoolSize);
        // 池中最大空闲时间
        cpDs.setMaxIdleTime(idleTime);
        // 连接池中保留的最大连接数
        cpDs.setMaxPoolSize(maxPoolSize);
        cpDs.setTestConnectionOnCheckout(testConnectionOnCheckout);
        return cpDs;
    }
    
    private String buildDB_URL() {
        String connStr = "";
        if (dbType.equals(Globals.DB_TYPE_ORACLE)) {
            // for oracle
            connStr = "jdbc:oracle:thin:@" + dbHost + ":" + dbPort + ":" + dbName;
        } else if (dbType.equals(Globals.DB_TYPE_POSTGRESQL)) {
            // for postgresSql
            connStr = "jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + dbName;
        } else if (dbType.equals(Globals.DB_TYPE_MYSQL)) {
            // for mysql
            connStr = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;
        } else {// SQL Server数据库
            connStr = "jdbc:sqlserver://" + dbHost + ":" + dbPort + ";databasename=" + dbName;
        }
        return connStr;
    }
    /**
     * Synchronized so a pool for a new key is built and stored once, even with concurrent callers.
     * Every key gets a pool built from the same Settings values, because initPool does not read
     * appDbName.
     */
    public synchronized Connection getConnection(String appDbName) {
        Connection conn = null;   
        ComboPooledDataSource  cpDs=poolMap.get(appDbName);
        try {
            if(cpDs==null){
                cpDs=initPool();
                poolMap.put(appDbName, cpDs);
            }
            conn = cpDs.getConnection();
            // With auto-commit off, the caller must commit or roll back explicitly.
            conn.setAutoCommit(false);
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including pool creation, becomes an unchecked exception that carries
            // only the original message; the stack trace goes to standard error.
            throw new RuntimeException("can't get connection from pool:" + e.getMessage());
        }
    }

}
