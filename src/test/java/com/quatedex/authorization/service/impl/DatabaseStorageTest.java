/*
 * Runs the same store-and-find checks against database storage, once per configuration variant.
 * The variant is picked by setting the default Locale to mysql or postgresql and reloading the
 * configuration, so bundles with that suffix, such as author_mysql, can be chosen. Records use
 * random UUIDs so that rows left in the database by earlier runs do not match.
 */
package com.quatedex.authorization.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatedex.authorization.service.AuthorizationService;
import com.quatedex.common.Globals;
import com.quatedex.common.JdbcDao;
import com.quatedex.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * 数据库方式：author_mysql、author_postgresql两个配置分别连接本机的MariaDB与PostgreSQL
 */
public class DatabaseStorageTest {

	/**
	 * Captured at class load so restore can put back the locale the JVM started with.
	 */
	private static final Locale DEFAULT = Locale.getDefault();

	@AfterClass
	public static void restore() throws Exception {
		use(DEFAULT);
	}

	private static void use(Locale locale) throws Exception {
		Locale.setDefault(locale);
		// ResourceBundle caches loaded bundles; clearing the cache makes the next lookup follow
		// the new default locale.
		ResourceBundle.clearCache();
		Configuration.instance().reload(Globals.CONFIGFILE);
	}

	private void checkStorage(String variant) throws Exception {
		use(new Locale(variant));
		AuthorizationService as = new AuthorizationServiceImpl();
		String terminal = UUID.randomUUID().toString();
		String fileId = UUID.randomUUID().toString();
		assertTrue(as.addAuthorizationFileMsg("demo", "地区", terminal, "mac", "first.quatedex", "备注", fileId));
		assertEquals("first.quatedex", as.getFilePath(terminal, "mac"));
		assertNull(as.getFilePath(terminal, "other"));
		assertTrue(as.isExist(fileId, terminal, "mac"));
		assertFalse(as.isExist(fileId, terminal, "other"));
		// Updated by fileId; the lookup by terminal and MAC then returns the new path.
		assertTrue(as.updateFilePath("second.quatedex", fileId));
		assertEquals("second.quatedex", as.getFilePath(terminal, "mac"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JdbcDao.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The printed connection must be a wrapper around a class under org.<variant> or
		// com.<variant>, tying it to the chosen driver; the printed text serves as the failure
		// message.
		assertTrue(printed.toString(), printed.toString().contains("[wrapping: org." + variant)
				|| printed.toString().contains("[wrapping: com." + variant));

		// 插入出错（主键重复）时抛出SQLException，不当作0行
		JdbcDao jd = new JdbcDao(Logger.getLogger(DatabaseStorageTest.class));
		jd.getConnection();
		// Inserting the same ID twice: the first insert reports 1 row, the second must throw
		// instead of reporting 0 rows.
		String sql = "insert into T_AUTHORIZATION_MSG (ID, FILE_ID) values (?, ?)";
		Object[] row = new Object[]{fileId.replace("-", ""), fileId};
		assertEquals(1, jd.insert(sql, row));
		assertThrows(SQLException.class, () -> jd.insert(sql, row));
		// Rolls back the test inserts before closing the connection.
		jd.rollback();
		jd.disConnect();
	}

	@Test
	public void mariaDbStoresAndFindsRecord() throws Exception {
		checkStorage("mysql");
	}

	@Test
	public void postgreSqlStoresAndFindsRecord() throws Exception {
		checkStorage("postgresql");
	}
}
