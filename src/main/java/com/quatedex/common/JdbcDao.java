/*
 * Runs SQL over one pooled connection held in a field. getConnection() must be called first: it
 * fetches a connection from the shared C3p0Pool, keyed by the configured database type, with
 * auto-commit off. The query and update methods bind arguments by position, log failures and
 * rethrow them, and close their statements. The caller ends the transaction with commit() or
 * rollback(), then calls disConnect().
 */
package com.quatedex.common;

import com.quatedex.util.Configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JdbcDao {
    /**
     * Set by getConnection and reused by every other method; each call to getConnection replaces
     * it.
     */
    private Connection connection;
    private Logger log;
    
    public JdbcDao (Logger log){
        this.log=log;
    }
    /**
     * Closing a c3p0 connection returns it to the pool rather than ending the physical link.
     */
    public void disConnect() throws Exception {
        connection.close();
    }
    public Connection getConnection() throws Exception {
        // The database type string is the pool key, so every dao with the same type shares one
        // pool.
        String appDbName=Configuration.instance().GetParameter("Settings","DatabaseType");
        connection = C3p0Pool.instance(log).getConnection(appDbName);
        return connection;
    }

    public void executeSql(String sql, Object[] args) throws SQLException {
        PreparedStatement stm = null;
        try {
            stm = connection.prepareStatement(sql);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameters start at 1, so args[0] binds to the first ?; a null args
                    // array runs the SQL with no bindings.
                    stm.setObject(i + 1, args[i]);
                }
            }
            stm.execute();
        } catch (SQLException e) {
            log.error("executeSql error:" + e.getMessage());
            // execute() accepts any statement kind; any result set or update count it produces is
            // not read.
            throw e;
        }finally {
            closeSafe(stm);
        }
    }
    /**
     * Returns the update count. Errors are logged and rethrown.
     */
    public int insert(String sql, Object[] args) throws SQLException {
        PreparedStatement stm = null;
        try {
            stm = connection.prepareStatement(sql);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    stm.setObject(i + 1, args[i]);
                }
            }
           return stm.executeUpdate();
        } catch (SQLException e) {
            log.error("executeSql error:" + e.getMessage());
            e.printStackTrace();
            throw e;
        }finally {
            closeSafe(stm);
        }
    }

    public String queryForString(String sql, Object[] args) throws SQLException {
        PreparedStatement stm = null;
        ResultSet rset = null;
        try {
            stm = connection.prepareStatement(sql);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    stm.setObject(i + 1, args[i]);
                }
            }
            rset = stm.executeQuery();
            // Only the first column of the first row is read; with no rows the method returns
            // null.
            if (rset.next()) {
                return rset.getString(1);
            }
        } catch (SQLException e) {
            log.error("queryForString error:" + e.getMessage());
            e.printStackTrace();
            throw e;
        }finally {
            closeSafe(rset);
            // closeSafe on a result set also closes its statement, so the statement is closed
            // directly only when no result set was ever obtained.
            if (rset == null) {
                closeSafe(stm);
            }
        }
        return null;
    }

    public int queryForInt(String sql, Object[] args) throws SQLException {
        PreparedStatement stm = null;
        ResultSet rset = null;
        try {
            stm = connection.prepareStatement(sql);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    stm.setObject(i + 1, args[i]);
                }
            }
            rset = stm.executeQuery();
            // With no rows the result is 0, the same as a row holding 0.
            if (rset.next()) {
                return rset.getInt(1);
            }
        } catch (SQLException e) {
            log.error("queryForInt error:" + e.getMessage());
            throw e;
        }finally {
            closeSafe(rset);
            if (rset == null) {
                closeSafe(stm);
            }
        }
        return 0;
    }
    public List queryForList(String sql, Object[] args) throws SQLException {
        PreparedStatement pst =null;
        ResultSet rs=null;
        List list=new ArrayList();
        
        try {
            pst = connection.prepareStatement(sql);
            int index=1;
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    pst.setObject(index, args[i]);
                    index++;
                }
            }           
            rs=pst.executeQuery();
            // Column names are read from the metadata once. Each row becomes a map from name to
            // string value, so two columns with the same name share one key.
            ResultSetMetaData rsm = rs.getMetaData();
            int cols=rsm.getColumnCount();
            List<String> colsName=new ArrayList<>();
            for(int i=0;i<cols;i++){
                String colName=rsm.getColumnName(i+1);
                System.err.println(colName);
                colsName.add(colName);
            }
            while(rs.next()){
                Map<String, String> row=new HashMap<String, String>();
                 for(String col  : colsName){
                     row.put(col, rs.getString(col));
                 }
                 list.add(row);
            }
            
        } catch (SQLException e) {
            log.error("queryForList error:" + e.getMessage());
            throw e;
        }finally {
            closeSafe(rs);
            if (rs == null) {
                closeSafe(pst);
            }
        }
        
        return list;
    }
    
    /**
     * Needed because pooled connections come with auto-commit off.
     */
    public void commit() throws SQLException {
        connection.commit();
    }
    public void rollback() throws SQLException {
        connection.rollback();
    }
    public void closeSafe(ResultSet rset) {
        if (null == rset) {
            return;
        }
        Statement st = null;
        try {
            // The statement is fetched before the result set is closed, so it can still be closed
            // even when closing the result set throws.
            st = rset.getStatement();
            rset.close();
            closeSafe(st);
        } catch (Exception e) {
           try{
             closeSafe(st);
           }catch(Exception e1){}
            e.printStackTrace();
        }
    }
    public void closeSafe(Statement stm) {
        if (null == stm) {
            return;
        }
        try {
            stm.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the configuration and prints a connection as a quick connectivity check.
     */
    public static void main(String[] args){
        Logger log=Logger.getLogger(JdbcDao.class);
        JdbcDao jd=new JdbcDao(log);
        try {
            Configuration.instance().init(Globals.CONFIGFILE);
            System.out.println(jd.getConnection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
