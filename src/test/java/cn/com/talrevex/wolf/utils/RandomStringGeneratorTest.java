/*
 * Checks that genString(n) returns n characters drawn from the 62 letters and digits, and that 0
 * gives an empty string.
 */
package cn.com.talrevex.wolf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomStringGeneratorTest {

	@Test
	public void givesLenCharactersOfTheAlphabet() {
		String s = RandomStringGenerator.genString(5000);
		assertTrue(s, s.matches("[A-Za-z0-9]{5000}"));
		// every one of the 62 characters turns up in 5000 draws
		assertEquals(62, s.chars().distinct().count());
		assertEquals("", RandomStringGenerator.genString(0));
	}
}
