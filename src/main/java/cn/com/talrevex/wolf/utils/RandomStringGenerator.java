/*
 * Builds random strings of a requested length, drawing each character uniformly from 62 letters
 * and digits via one shared generator.
 */
package cn.com.talrevex.wolf.utils;

import java.util.Random;

public class RandomStringGenerator {
	private RandomStringGenerator() {

	}
	private static final String SEED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random RANDOM = new Random();

	public static String genString(int len) {
		StringBuilder randomString = new StringBuilder();
		// A zero or negative len skips the loop and returns an empty string.
		for (int i = 0; i < len; i++) {
			int randomIndex = RANDOM.nextInt(SEED.length());
			randomString.append(SEED.charAt(randomIndex));
		}
		return randomString.toString();
	}

}
