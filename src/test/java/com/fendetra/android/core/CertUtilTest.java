/*
 * JUnit 4 tests fix the results of CertUtil's static helpers for policy and error text, key usage,
 * DN lookup, dates, file round trips and password checks. Only the file test uses the
 * TemporaryFolder rule, which gives it a fresh directory that is deleted afterwards.
 */
package com.fendetra.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unknownPolicyGivesDefaultText() {
		assertNotNull(CertUtil.getCertPolicyString("1.2.3.4.5"));
	}

	@Test
	public void errorMessageCarriesCode() {
		// Any code, whether 3601 or 1234, must appear in the returned text.
		assertTrue(CertUtil.getErrorMsg(3601).contains("3601"));
		assertTrue(CertUtil.getErrorMsg(1234).contains("1234"));
	}

	@Test
	public void keyUsageStringKeepsPlainText() {
		assertEquals("keyCertSign, cRLSign", CertUtil.getKeyUsageString("keyCertSign, cRLSign"));
	}

	@Test
	public void parseDNGivesFirstMatchOrEmpty() {
		assertEquals("RA", CertUtil.parseDN("CN=Hong,OU=RA,OU=Dev,C=KR", "OU"));
		// The space after the comma must not stop the lookup of CN.
		assertEquals("Hong", CertUtil.parseDN("CN=Hong, OU=RA", "CN"));
		assertEquals("", CertUtil.parseDN("CN=Hong,OU=RA", "ST"));
	}

	@Test
	public void unparsableDatesAreNotExpired() {
		// Strings that do not parse as dates are expected to yield EXPIRED_NOT rather than an
		// exception.
		assertEquals(CertUtil.EXPIRED_NOT, CertUtil.getExpiredType("yesterday", "tomorrow"));
	}

	@Test
	public void dateStringIsFormatted() {
		assertNotNull(CertUtil.getDateString(System.currentTimeMillis()));
	}

	@Test
	public void compareWithCurrentChecksSixMonths() {
		assertTrue(CertUtil.compareWithCurrent(System.currentTimeMillis()));
		Calendar old = Calendar.getInstance();
		// Seven months back falls outside the six-month window, so false is expected.
		old.add(Calendar.MONTH, -7);
		assertFalse(CertUtil.compareWithCurrent(old.getTimeInMillis()));
	}

	@Test
	public void getDateKeepsDayPart() {
		assertEquals("2026-12-17", CertUtil.getDate("2026-12-17 10:30:00"));
	}

	@Test
	public void writtenFileReadsBackSame() throws Exception {
		File file = folder.newFile("cert.der");
		byte[] content = {48, -126, 1, 10, 2, 0, 127};
		CertUtil.writeFile(file, content);
		assertArrayEquals(content, CertUtil.readFileToByteArray(file));
	}

	@Test
	public void passWithoutSpecialCharIsRefused() {
		// A non-null result marks the password as refused.
		assertNotNull(CertUtil.verifyPass("Hongildong2026"));
	}
}
