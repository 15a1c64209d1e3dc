/*
 * JUnit 4 tests apply to CertUtilV the same checks used for CertUtil on policy text, error
 * messages, key usage, dates and file round trips. DN lookup also covers the static reverseParse
 * flag, and the password test sets a four-character minimum, where null means accepted.
 */
package com.ixnelia.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertUtilVTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unknownPolicyGivesDefaultText() {
		assertNotNull(CertUtilV.getCertPolicyString("1.2.3.4.5"));
	}

	@Test
	public void errorMessageCarriesCode() {
		assertTrue(CertUtilV.getErrorMsg(3601).contains("3601"));
		assertTrue(CertUtilV.getErrorMsg(1234).contains("1234"));
	}

	@Test
	public void keyUsageStringKeepsPlainText() {
		assertEquals("keyCertSign, cRLSign", CertUtilV.getKeyUsageString("keyCertSign, cRLSign"));
	}

	@Test
	public void parseDNGivesFirstOrLastMatch() {
		String dn = "CN=Hong,OU=RA,OU=Dev,C=KR";
		assertEquals("RA", CertUtilV.parseDN(dn, "OU"));
		assertEquals("", CertUtilV.parseDN(dn, "ST"));
		// reverseParse is static, so setting it changes parseDN for every caller; with it on, the
		// last OU match is expected instead of the first.
		CertUtilV.reverseParse = true;
		try {
			assertEquals("Dev", CertUtilV.parseDN(dn, "OU"));
		} finally {
			// Resetting in finally keeps a failed assertion from leaving reverse parsing on for
			// later tests.
			CertUtilV.reverseParse = false;
		}
	}

	@Test
	public void unparsableDatesAreNotExpired() {
		assertEquals(CertUtilV.EXPIRED_NOT, CertUtilV.getExpiredType("yesterday", "tomorrow"));
	}

	@Test
	public void getDateKeepsDayPart() {
		assertEquals("2026-12-17", CertUtilV.getDate("2026-12-17 10:30:00"));
	}

	@Test
	public void writtenFileReadsBackSame() throws Exception {
		File file = folder.newFile("cert.der");
		byte[] content = {48, -126, 1, 10, 2, 0, 127};
		CertUtilV.writeFile(file, content);
		assertArrayEquals(content, CertUtilV.readFileToByteArray(file));
	}

	@Test
	public void passNeedsFourChars() {
		assertNotNull(CertUtilV.verifyPass("abc"));
		assertNull(CertUtilV.verifyPass("abcd"));
	}
}
