package cn.com.talrevex.wolf.utils;

import org.apache.commons.lang.StringUtils;

public class NumberUtils {
	private NumberUtils() {

	}

	/**
	 * Returns the long that str holds, surrounding whitespace aside (memcached pads a decremented
	 * counter with trailing spaces, e.g. "6 "); null or unparsable text gives defaultValue.
	 */
	public static long parseLong(String str, long defaultValue) {
		return org.apache.commons.lang.math.NumberUtils.toLong(StringUtils.trim(str), defaultValue);
	}

}
