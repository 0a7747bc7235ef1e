/*
 * Exercises AuthorizationServiceImpl against the storage emptied by reset. Lookups miss before
 * anything is added; afterwards paths and file ids are found only with the same terminal and MAC
 * values they were saved with.
 */
package com.quatedex.authorization.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatedex.WebAppSupport;
import com.quatedex.authorization.service.AuthorizationService;

import org.junit.Test;

public class AuthorizationServiceImplTest {

	@Test
	public void cacheFileFindsRecordByTheValuesItWasSavedWith() throws Exception {
		WebAppSupport.reset();
		AuthorizationService as = new AuthorizationServiceImpl();
		assertNull(as.getFilePath("terminal", "mac"));
		assertFalse(as.isExist("F1", "terminal", "mac"));
		assertTrue(as.addAuthorizationFileMsg("demo", "地区", "terminal", "mac", "first.quatedex", "", "F1"));
		assertTrue(as.addAuthorizationFileMsg("demo", "地区", "terminal", "mac", "second.quatedex", "", "F2"));
		// Two records for the same terminal and MAC: the later one, second.quatedex, is the path
		// returned.
		assertEquals("second.quatedex", as.getFilePath("terminal", "mac"));
		assertNull(as.getFilePath("terminal", "other"));
		assertNull(as.getFilePath("other", "mac"));
		// F1 is still found after F2 was added, so the first record is kept alongside the second.
		assertTrue(as.isExist("F1", "terminal", "mac"));
		assertTrue(as.isExist("F2", "terminal", "mac"));
		assertFalse(as.isExist("F3", "terminal", "mac"));
	}
}
