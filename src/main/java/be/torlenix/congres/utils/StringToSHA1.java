/*
 * SHA-1 digest of a UTF-8 string as 40 lowercase hex digits, used to recognise notifications
 * that were already shown.
 */
package be.torlenix.congres.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringToSHA1 {

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] hash = digest.digest(text.getBytes("UTF-8"));
		StringBuilder result = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
}
