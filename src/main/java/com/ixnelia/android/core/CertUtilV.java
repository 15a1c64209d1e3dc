/*
 * Static helpers for certificate display and handling: text lookups for policy identifiers and
 * numeric return codes, DN field extraction, validity-window classification, whole-file read and
 * write, and a password length check. The static initializer fills two maps once, from strings
 * passed first through toXorChars and then through decodeString. When a lookup finds nothing, the
 * result falls back to fixed entries of encodedStrings. getExpiredType shares one formatter and
 * three Calendar fields across every call.
 */
package com.ixnelia.android.core;

import com.fendetra.exception.USToolkitException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class CertUtilV {
	private static final String[] encodedStrings = {
			 decodeString(toXorChars(""))// 0
			,decodeString(toXorChars(""))// 1
			,decodeString(toXorChars(""))// 2
			,decodeString(toXorChars(""))// 3
			,decodeString(toXorChars(""))// 4
			,decodeString(toXorChars(""))// 5
			
			,decodeString(toXorChars(""))// 6
			,decodeString(toXorChars(""))// 7
			,decodeString(toXorChars(""))// 8
			,decodeString(toXorChars("")) // 9
	};
	
	/**
	 * Filled only by the static block below; a key that appears twice keeps the later value.
	 */
	private static HashMap<String, String> policyStrings = new HashMap<String, String>();
	private static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

	/**
	 * The three results of getExpiredType.
	 */
	public final static int EXPIRED_NOT = 1;
	public final static int EXPIRED_NEARLY = 2;
	public final static int EXPIRED_ALREADY = 3;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(encodedStrings[9]);
	/**
	 * Shared by getExpiredType, which overwrites all three calendars on each call, so no value
	 * carries from one call to the next.
	 */
	private static final Calendar validFromCal = Calendar.getInstance();
	private static final Calendar validToCal = Calendar.getInstance();
	private static final Calendar nowCal = Calendar.getInstance();

	/**
	 * Chooses whether parseDN keeps the first or the last match; parseDN itself may flip it.
	 */
	public static boolean reverseParse = false;

	static {
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
		policyStrings.put(decodeString(toXorChars("")), decodeString(toXorChars("")));

		errorMessages.put(3601, decodeString(toXorChars("")));
		errorMessages.put(3603, decodeString(toXorChars("")));
		errorMessages.put(3602, decodeString(toXorChars("")));
		errorMessages.put(3005, decodeString(toXorChars("")));

		errorMessages.put(3900, decodeString(toXorChars("")));
		errorMessages.put(3901, decodeString(toXorChars("")));
		errorMessages.put(3902, decodeString(toXorChars("")));
		errorMessages.put(3903, decodeString(toXorChars("")));
		errorMessages.put(3904, decodeString(toXorChars("")));
		errorMessages.put(3905, decodeString(toXorChars("")));
		errorMessages.put(3906, decodeString(toXorChars("")));
		errorMessages.put(3907, decodeString(toXorChars("")));
		errorMessages.put(3908, decodeString(toXorChars("")));
		errorMessages.put(3909, decodeString(toXorChars("")));

		errorMessages.put(3702, decodeString(toXorChars("")));
		errorMessages.put(3704, decodeString(toXorChars("")));
		errorMessages.put(3705, decodeString(toXorChars("")));
		errorMessages.put(3707, decodeString(toXorChars("")));
		errorMessages.put(3708, decodeString(toXorChars("")));
		errorMessages.put(3714, decodeString(toXorChars("")));
		
		errorMessages.put(3101, decodeString(toXorChars("")));
		errorMessages.put(3062, decodeString(toXorChars("")));
		errorMessages.put(3063, decodeString(toXorChars("")));
	}

	/**
	 * A policy with no entry, or with an empty mapped value, gets encodedStrings[7].
	 */
	public static String getCertPolicyString(String policy) {
		String returnText = policyStrings.get(policy);
		if (returnText == null || "".equals(returnText)) {
			returnText = encodedStrings[7];
		}
		return returnText;
	}

	/**
	 * An unmapped code such as 1234 yields encodedStrings[8] followed by "1234".
	 */
	public static String getErrorMsg(int returnCode) {
		String returnMsg = errorMessages.get(returnCode);
		if (returnMsg == null || "".equals(returnMsg)) {
			returnMsg = encodedStrings[8] + returnCode;
		}
		return returnMsg;
	}

	public static String getKeyUsageString(final String keyUsage) {
		// The replacements run in sequence (3 to 1, then 5 to 4, then 2 to 0), each acting on the
		// previous output, so inserted text can be replaced again by a later step; a null keyUsage
		// throws NullPointerException.
		String keyUsageKor = keyUsage.replace(encodedStrings[3], encodedStrings[1]).replace(encodedStrings[5], encodedStrings[4]).replace(encodedStrings[2], encodedStrings[0]);

		return keyUsageKor;
	}

	/**
	 * Returns the value that follows the given field in a DN. When reverseParse is
	 * set the last match wins, otherwise the first one.
	 */
	public static String parseDN(final String dn, final String field) {
		boolean reverse = reverseParse;

		String returnText = "";
		String parseText = field + "=";
		// A value runs up to the next comma. Example: dn "CN=a,OU=b,CN=c" with field "CN" gives
		// "a" scanning forward and "c" in reverse; no match gives "".
		String[] tokens = dn.split(",");

		for (String token : tokens) {
			if (token == null || "".equals(token)) {
				continue;
			}

			int index = token.indexOf(parseText);
			if (index >= 0) {
				returnText = token.substring(index + parseText.length());
				if (!reverse) {
					break;
				}
			}
		}

		// While flowFlag is nonzero, each call reverses the scan direction for the next call.
		if (USToolkitException.flowFlag != 0) {
			reverseParse = !reverse;
		}
		return returnText;
	}

	public static int getExpiredType(final String validFrom, final String validTo) {
		try {
			// A ParseException on either date makes the method return EXPIRED_NOT.
			validFromCal.setTimeInMillis(dateFormat.parse(validFrom).getTime());
			validToCal.setTimeInMillis(dateFormat.parse(validTo).getTime());
			nowCal.setTimeInMillis(System.currentTimeMillis());

			// Both not-yet-valid and past-end certificates count as EXPIRED_ALREADY.
			if (nowCal.before(validFromCal) || nowCal.after(validToCal)) {
				return EXPIRED_ALREADY;
			}

			// validFromCal is reused to hold validTo minus 30 days, so if validTo is day D, any
			// moment after D minus 30 and before D is EXPIRED_NEARLY.
			validFromCal.setTimeInMillis(dateFormat.parse(validTo).getTime());
			validFromCal.add(Calendar.DATE, -30);
			if (nowCal.after(validFromCal) && nowCal.before(validToCal)) {
				return EXPIRED_NEARLY;
			}
		} catch (ParseException e) {
			return EXPIRED_NOT;
		}
		return EXPIRED_NOT;
	}

	public static String getDate(final String value) {
		// Keeps the first ten characters; a shorter value throws StringIndexOutOfBoundsException.
		return value.substring(0, 10);
	}

	public static void writeFile(File destination, byte[] certBytes) throws IOException {
		// Replaces any existing content, and try-with-resources closes the stream even if write
		// throws.
		try (FileOutputStream fileOut = new FileOutputStream(destination)) {
			fileOut.write(certBytes);
			fileOut.flush();
		}
	}

	public static byte[] readFileToByteArray(File aFile) throws Exception {
		// The buffer is sized from the file length at call time, cast to int, and filled by one
		// read call.
		byte[] buffer = new byte[(int) aFile.length()];
		try (FileInputStream f = new FileInputStream(aFile)) {
			f.read(buffer);
		}
		return buffer;
	}

	/**
	 * Returns null for an accepted password, otherwise encodedStrings[6]; length 3 fails, length 4
	 * passes, and null throws NullPointerException.
	 */
	public static  String verifyPass(final String pass) {
		String errorMsg = null;
		
		if (!hasMinimumLength(pass)) {
			errorMsg = encodedStrings[6];
		}

		return errorMsg;
	}

	private static boolean hasMinimumLength(String value) {
		if (value.length() < 4) {
			return false;
		}
		return true;
	}
	
	// First decoding step: a one-char string gets its char xored.
	private static char[] toXorChars(String s) {
		char[] x = s.toCharArray();
		if (x.length == 1) {
			x[0] = (char) (x[0] ^ 0x11);
		}
		return x;
	}
	
	// Second decoding step: xors each char with a key that cycles every five positions.
	private static String decodeString(char[] s) {
		for (int i = 0; i < s.length; i++) {
			// Positions 0 to 4 use keys 2, 74, 83, 52, 17, then repeat, so position 7 uses 83.
			int mod = i % 5;
			int magicKey = 0;
			switch (mod) {
			case 0: {
				magicKey = 2;
				break;
			}
			case 1: {
				magicKey = 74;
				break;
			}
			case 2: {
				magicKey = 83;
				break;
			}
			case 3: {
				magicKey = 52;
				break;
			}
			default: {
				magicKey = 17;
				break;
			}
			}
			s[i] = (char) (s[i] ^ magicKey);
		}
		// The array passed in is changed in place; each caller gets a fresh one from toCharArray,
		// and intern returns the shared pooled instance.
		return new String(s).intern();
	}
}
