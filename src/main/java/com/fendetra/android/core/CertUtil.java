/*
 * Provides static helpers for certificate display and password rules: it maps policy identifiers
 * and error codes to text, pulls fields out of distinguished-name strings, classifies validity
 * periods, formats dates, and reads and writes whole files. All display text, the date pattern and
 * the special character list are built once in the static initializer, by passing each stored
 * string through toXorChars and then decode. The date methods share one formatter and three
 * scratch calendars, and every call overwrites the calendars. verifyPass runs the private password
 * checks in a fixed order and returns the message of the first check that fails.
 */
package com.fendetra.android.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CertUtil {

	/**
	 * A character counts as special only if it occurs in this list; both the complexity check and
	 * the sequential-run check read it.
	 */
	public static final String SPECIAL_CHARS;

	/**
	 * Results of getExpiredType, which also returns EXPIRED_NOT when either date cannot be parsed.
	 */
	public static final int EXPIRED_NOT = 1;
	public static final int EXPIRED_NEARLY = 2;
	public static final int EXPIRED_ALREADY = 3;

	/**
	 * getExpiredType parses with this formatter and getDateString formats with it, so both use the
	 * pattern taken from strings[13].
	 */
	private static final SimpleDateFormat dateFormat;
	/**
	 * Read only by getCertPolicyString; keys are policy identifiers and values are their display
	 * text.
	 */
	private static HashMap<String, String> policyMap;
	/**
	 * Read only by getErrorMsg, which falls back to a generic prefix plus the number for codes not
	 * present here.
	 */
	private static HashMap<Integer, String> errorMap;
	/**
	 * getExpiredType and compareWithCurrent both reuse these calendars, and each sets them before
	 * reading them, so they hold nothing meaningful between calls.
	 */
	private static final Calendar startCal;
	private static final Calendar endCal;
	private static final Calendar nowCal;

	/**
	 * Entries are used by position: 0 is the error prefix, 1 to 6 feed getKeyUsageString, 7 to 11
	 * are the password messages, 12 is the default policy text and 13 is the date pattern.
	 * Reordering the entries changes what each caller receives.
	 */
	private static final String[] strings;

	// XOR mask for the embedded strings, applied by position modulo 5
	private static char[] arrDecodeChar = new char[] {54, 112, 5, 52, 17};

	static {
		// decode reads arrDecodeChar, which works only because that field is declared above this
		// block and static initializers run in text order. Moving the mask declaration below the
		// block would leave decode with a null array.
		SPECIAL_CHARS = decode(toXorChars(""));

		strings = new String[] {
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
			decode(toXorChars("")),
		};

		// This must follow the strings array because the pattern comes from index 13.
		dateFormat = new SimpleDateFormat(strings[13]);
		startCal = Calendar.getInstance();
		endCal = Calendar.getInstance();
		nowCal = Calendar.getInstance();

		policyMap = new HashMap<String, String>();
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));
		policyMap.put(decode(toXorChars("")), decode(toXorChars("")));

		errorMap = new HashMap<Integer, String>();
		errorMap.put(3601, decode(toXorChars("")));
		errorMap.put(3603, decode(toXorChars("")));
		errorMap.put(3602, decode(toXorChars("")));
		errorMap.put(3005, decode(toXorChars("")));
		errorMap.put(3900, decode(toXorChars("")));
		errorMap.put(3901, decode(toXorChars("")));
		errorMap.put(3902, decode(toXorChars("")));
		errorMap.put(3903, decode(toXorChars("")));
		errorMap.put(3904, decode(toXorChars("")));
		errorMap.put(3905, decode(toXorChars("")));
		errorMap.put(3906, decode(toXorChars("")));
		errorMap.put(3907, decode(toXorChars("")));
		errorMap.put(3908, decode(toXorChars("")));
		errorMap.put(3909, decode(toXorChars("")));
		errorMap.put(3702, decode(toXorChars("")));
		errorMap.put(3704, decode(toXorChars("")));
		errorMap.put(3705, decode(toXorChars("")));
		errorMap.put(3707, decode(toXorChars("")));
		errorMap.put(3708, decode(toXorChars("")));
		errorMap.put(3714, decode(toXorChars("")));
		errorMap.put(3101, decode(toXorChars("")));
		errorMap.put(3062, decode(toXorChars("")));
		errorMap.put(3063, decode(toXorChars("")));
	}

	/**
	 * Returns the mapped text. When the key is unknown, or maps to an empty value, it returns
	 * strings[12] instead; a null key simply misses the map.
	 */
	public static String getCertPolicyString(String cp) {
		String cpString = policyMap.get(cp);
		if(cpString == null || "".equals(cpString)) {
			cpString = strings[12];
		}
		return cpString;
	}

	public static String getErrorMsg(int code) {
		String errorMsg = errorMap.get(code);
		if (errorMsg == null || "".equals(errorMsg)) {
			// An unmapped code such as 9999 yields strings[0] with "9999" appended.
			errorMsg = strings[0] + code;
		}
		return errorMsg;
	}

	public static String getKeyUsageString(String ku) {
		// The three replacements run in sequence, and each works on the output of the one before.
		// Reordering them can change the result when a replacement produces text that a later
		// pattern matches.
		String kuString = ku.replace(strings[6], strings[4]);
		kuString = kuString.replace(strings[2], strings[3]);
		kuString = kuString.replace(strings[1], strings[5]);
		return kuString;
	}

	/**
	 * Takes the value of the first comma-separated token that contains field followed by "=". For
	 * dn "CN=Alice, O=Org" and field "O", the token " O=Org" has the key at index 1, so the method
	 * returns "Org". It returns an empty string when no token contains the key.
	 */
	public static String parseDN(String dn, String field) {
		String returnString = "";
		String key = field + "=";
		
		for (String token : dn.split(",")) {
			if (token == null || "".equals(token)) {
				continue;
			}
			int index = token.indexOf(key);
			if (index >= 0) {
				// Everything after the key is kept, up to the end of the token, so spaces after
				// the value are not trimmed.
				returnString = token.substring(index + key.length());
				break;
			}
		}
		return returnString;
	}

	/**
	 * Returns EXPIRED_ALREADY when now lies outside notBefore..notAfter. It returns EXPIRED_NEARLY
	 * when now lies within the 30 days before notAfter, and EXPIRED_NOT otherwise. For example, if
	 * notAfter is 20 days away, the threshold was 10 days ago, so the result is EXPIRED_NEARLY.
	 */
	public static int getExpiredType(String notBefore, String notAfter) {
		int returnValue = EXPIRED_NOT;

		try {
			Date start = dateFormat.parse(notBefore);
			startCal.setTimeInMillis(start.getTime());
			Date end = dateFormat.parse(notAfter);
			endCal.setTimeInMillis(end.getTime());
			nowCal.setTimeInMillis(System.currentTimeMillis());

			// before and after are strict, so a now equal to notAfter is not already expired. It
			// also fails the before(endCal) test below and ends as EXPIRED_NOT.
			if (nowCal.before(startCal) || nowCal.after(endCal)) {
				returnValue = EXPIRED_ALREADY;
			}
			else {
				// startCal is no longer needed for the start date, so it is reused to hold the
				// threshold of notAfter minus 30 days.
				startCal.setTimeInMillis(dateFormat.parse(notAfter).getTime());
				startCal.add(Calendar.DAY_OF_MONTH, -30);
	
				if (nowCal.after(startCal) && nowCal.before(endCal)) {
					returnValue = EXPIRED_NEARLY;
				}
			}
		}
		catch (ParseException e) {
			// A date string that does not match the pattern leaves the result at EXPIRED_NOT, not
			// an error.
			returnValue = EXPIRED_NOT;
		}
		return returnValue;
	}

	public static String getDateString(long date) {
		return dateFormat.format(new Date(date));
	}

	/**
	 * Returns true while now is earlier than date plus six months. A date four months ago gives a
	 * limit two months ahead, so the result is true.
	 */
	public static boolean compareWithCurrent(long date) {
		boolean returnValue = false;
		startCal.setTimeInMillis(date);
		startCal.add(Calendar.MONTH, 6);
		nowCal.setTimeInMillis(System.currentTimeMillis());
		
		if (nowCal.before(startCal)) {
			returnValue = true;
		}
		return returnValue;
	}

	public static String getDate(String dateTime) {
		// Keeps the first ten characters; a string shorter than ten throws
		// StringIndexOutOfBoundsException.
		return dateTime.substring(0, 10);
	}
	
	public static void writeFile(File file, byte[] content) throws IOException {
		// FileOutputStream opened this way replaces any existing content, and try-with-resources
		// closes the stream even when write fails.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content);
			fos.flush();
		}
	}
	
	public static byte[] readFileToByteArray(File file) throws Exception {
		// The buffer is sized from file.length() cast to int, and the stream gets a single read
		// call into it.
		byte [] byte_content = new byte[(int)file.length()];
		 
	    try (FileInputStream fis = new FileInputStream(file)) {
	    	fis.read(byte_content);
	    }
	    return byte_content;
	}

	/**
	 * Returns null when the password passes every check, otherwise the message of the first check
	 * that fails. Because the complexity check runs first, later checks never see an empty or
	 * over-long password.
	 */
	public static String verifyPass(String pass) {
		if (!meetsComplexity(pass)) {
			return strings[7];
		}
		if (!isWithinMaxLength(pass)) {
			return strings[11]; 
		}
		if (!hasNotAllSameChar(pass)) {
			return strings[9]; 
		}
		if (!hasNoSequentialRuns(pass)) {
			return strings[8];
		}
		if (!hasNoRepeatedPair(pass)) {
			return strings[10];
		}
		
		return null;
	}
	
	private static boolean hasNoRepeatedPair(String pass) {
		boolean hasNoRepeatedPair = true;
		
		// Each two-character substring starting before the last pair is looked up. In "ab12ab",
		// "ab" has first index 0 and last index 4, so the check fails. Overlapping repeats count
		// too, as in "aaa".
		for (int i = 2; i < pass.length(); i++) {
			String checkStr = pass.substring(i - 2, i);
			
			// fails when this two-character string occurs more than once
			if (pass.indexOf(checkStr) != pass.lastIndexOf(checkStr)) {
				hasNoRepeatedPair = false;
				break; 
			}
		}	
		return hasNoRepeatedPair;
	}

	private static boolean hasNoSequentialRuns(String pass) {
		boolean hasNoSequentialRuns = true;
		// Slides a four-character window over the password. Four characters not in SPECIAL_CHARS
		// all map to -1, so their differences are zero and the special-list test cannot fire on
		// them.
		for (int i = 3; i < pass.length(); i++) {
			char c1 = pass.charAt(i - 3);
			char c2 = pass.charAt(i - 2);
			char c3 = pass.charAt(i - 1);
			char c4 = pass.charAt(i);
			
			if (!isNotStraightSequence(c1, c2, c3, c4)) {
				hasNoSequentialRuns = false;
				break;
			}
			
			// also reject four consecutive entries of the special character list
			if (!isNotStraightSequence(SPECIAL_CHARS.indexOf(String.valueOf(c1)), SPECIAL_CHARS.indexOf(String.valueOf(c2)), SPECIAL_CHARS.indexOf(String.valueOf(c3)), SPECIAL_CHARS.indexOf(String.valueOf(c4)))) {
				hasNoSequentialRuns = false;
				break;
			}
		}
		return hasNoSequentialRuns;
	}

	/**
	 * Detects four values that step by exactly +1 or exactly -1. For example, '1','2','3','4'
	 * gives differences 3, 2 and 1, and 'd','c','b','a' gives -3, -2 and -1.
	 */
	private static boolean isNotStraightSequence(int c1, int c2, int c3, int c4) {
		if (((c4 - c1) == 3) && ((c4 - c2) == 2) && ((c4 - c3) == 1)) { 
			return false;
		}
		else if (((c4 - c1) == -3) && ((c4 - c2) == -2) && ((c4 - c3) == -1)) {
			return false;
		}
		return true;
	}

	private static boolean hasNotAllSameChar(String pass) {
		boolean hasNotAllSameChar = false;

		// charAt(0) would throw on an empty string, but verifyPass reaches this check only after
		// meetsComplexity has required at least ten characters. "aaaa" returns false.
		char first = pass.charAt(0);
		for(char c : pass.toCharArray()) {
			if (first != c) {
				hasNotAllSameChar = true;
				break;
			}
		}
		return hasNotAllSameChar;
	}

	private static boolean isWithinMaxLength(String pass) {
		boolean isWithinMaxLength = true;
		
		// Exactly 40 characters is still accepted.
		if (pass.length() > 40) {
			isWithinMaxLength = false;
		}
		return isWithinMaxLength;
	}

	// at least 10 characters with a letter, a digit and a special character
	private static boolean meetsComplexity(String pass) {
		boolean meetsComplexity = false; 

		int length = pass.length();
		
		// Over-long input is rejected before scanning the characters.
		if (length > 40) {
			return meetsComplexity;
		}
			
		boolean hasLetter = false;
		boolean hasDigit = false;
		boolean hasPunct = false;
			
		for(int i = 0; i < length; i++) {
			char ch = pass.charAt(i);
			
			if (!hasLetter) {
				// Only ASCII letters count here; accented or other non-Latin letters do not.
				if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
					hasLetter = true;
				}
			}
				
			if (!hasDigit) {
				if (ch >= '0' && ch <= '9') {
					hasDigit = true;
				}
			}
				
			if (!hasPunct) {
				if (SPECIAL_CHARS.indexOf(String.valueOf(ch)) > -1) {
					hasPunct = true;
				}
			}
				
			// The length test sits inside the loop, so a nine-character password never sets the
			// flag even when it has all three character kinds. Once all conditions hold, the loop
			// stops early.
			if (hasLetter && hasDigit && hasPunct && (length >= 10)) {
				meetsComplexity = true;
				break;
			}
		}
		return meetsComplexity;
	}

	// first step of string decoding: single-character strings get their char masked
	private static char[] toXorChars(String strAsciiText)
	{
		// toCharArray returns a new array, so decode's in-place XOR does not alter the string
		// passed in.
		char[] charBuffer = strAsciiText.toCharArray();
		
		if (charBuffer.length == 1)
		{
			charBuffer[0] ^= 17;
		}

		return charBuffer;
	}

	// second step of string decoding: XOR every char with the mask
	private static String decode(char[] xorChars)
	{
		for (int i = 0; i < xorChars.length; i++)
		{
			// Position i uses mask entry i % 5; for example, index 7 is XORed with
			// arrDecodeChar[2].
			xorChars[i] ^= arrDecodeChar[(i % 5)];
		}
		
		// Interning means equal decoded strings share a single instance.
		return new String(xorChars).intern();
	}
}
