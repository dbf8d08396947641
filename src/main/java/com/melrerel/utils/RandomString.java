/*
 * Builds a 16-character string, each character drawn by SecureRandom from 62 digits and letters,
 * which gives about 95 bits per string.
 */
package com.melrerel.utils;

import java.security.SecureRandom;

public class RandomString {

	private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom random = new SecureRandom();

	public static String getString() {
		char[] buf = new char[16];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		}
		return new String(buf);
	}
}
