/*
 * Checks CidrUtils.isIpInCidr against IPv4 blocks with different prefix lengths, and checks that
 * it rejects malformed input with IllegalArgumentException.
 */
package cn.com.talrevex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CidrUtilsTest {

	@Test
	public void matchesAddressesAgainstTheBlock() {
		assertTrue(CidrUtils.isIpInCidr("192.128.1.128", "192.128.1.134/25"));
		assertTrue(CidrUtils.isIpInCidr("192.128.1.255", "192.128.1.134/25"));
		assertFalse(CidrUtils.isIpInCidr("192.128.1.127", "192.128.1.134/25"));
		assertFalse(CidrUtils.isIpInCidr("10.128.1.130", "192.128.1.134/25"));
		// A /0 block matches any address, while a /32 block matches only the exact address.
		assertTrue(CidrUtils.isIpInCidr("10.1.2.3", "200.0.0.0/0"));
		assertTrue(CidrUtils.isIpInCidr("200.1.2.3", "200.1.2.3/32"));
		assertFalse(CidrUtils.isIpInCidr("200.1.2.4", "200.1.2.3/32"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsMalformedAddress() {
		CidrUtils.isIpInCidr("192.128.1", "192.128.1.134/25");
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsMalformedBlock() {
		CidrUtils.isIpInCidr("192.128.1.1", "192.128.1.134");
	}
}
