package com.lanvobex.lib.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashes {
	public static final String CLASS_NAME = "Hashes";

	/**
	 * Lowercase hex MD5 of the text's UTF-8 bytes, or null when the digest is not available.
	 */
	public static String MD5(String iText) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(iText.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits, e.g. 10 becomes 0a, so the hash is always 32
				// characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
