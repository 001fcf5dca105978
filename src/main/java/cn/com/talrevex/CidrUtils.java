/*
 * Checks whether a dotted IPv4 address lies inside a CIDR block by packing both addresses into
 * 32-bit ints and comparing them under a prefix mask. isIpInCidr checks both strings against the
 * two patterns, converts them through parseIpToInt, then masks and compares. main prints six
 * sample checks and times ten million calls, twice.
 */
package cn.com.talrevex;

import java.util.regex.Pattern;

public class CidrUtils {

    private CidrUtils() {}

    private static final Pattern IP = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    private static final Pattern CIDR = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\/\\d{1,3}");

    public static boolean isIpInCidr(String ip, String cidr)  {
        // Both patterns must match the whole string, so extra spaces or a missing prefix length
        // make it throw.
        if(!IP.matcher(ip).matches() || !CIDR.matcher(cidr).matches()){
            throw new IllegalArgumentException("ip或cidr字符串格式不合法,cidr必须形如：192.128.1.134/25，ip必须形如192.128.1.111");
        }
        String[] cidrArr = cidr.split("\\/");
        String ipOfCidr = cidrArr[0];
        int cidrPostFixInt =  Integer.parseInt(cidrArr[1]);
        int ipOfCidrInt = parseIpToInt(ipOfCidr);
        int ipInt = parseIpToInt(ip);
        //拿到ipOfCidr的最小地址
        int mask = cidrPostFixInt == 0 ? 0 : -1 << (32 - cidrPostFixInt);
        ipOfCidrInt &= mask;

        return (ipInt & mask) == ipOfCidrInt;
    }
    private static int parseIpToInt(String ip) {
        String[] ipArr = ip.split("\\.");
        // The first octet lands in the sign bit, so results above 127.x are negative, which is
        // harmless because only equality is tested.
        return Integer.parseInt(ipArr[0]) << 24 |
               Integer.parseInt(ipArr[1]) << 16 |
               Integer.parseInt(ipArr[2]) << 8 |
               Integer.parseInt(ipArr[3]);
    }

    public static void main(String[] args)  {
        System.out.println(isIpInCidr("192.128.1.127","192.128.1.134/25"));
        System.out.println(isIpInCidr("192.128.1.128","192.128.1.134/25"));
        System.out.println(isIpInCidr("192.128.1.129","192.128.1.134/25"));
        System.out.println(isIpInCidr("192.128.1.255","192.128.1.134/25"));
        System.out.println(isIpInCidr("192.128.2.0","192.128.1.134/25"));
        System.out.println(isIpInCidr("1.128.1.255","192.128.1.134/25"));

        long start = System.currentTimeMillis();
        for (int i = 0; i < 10000000; i++) {
            isIpInCidr("192.128.1.128","192.128.1.134/25");
        }
        start = System.currentTimeMillis() - start;
        System.out.println("cost:" +start+ "ms");

        start = System.currentTimeMillis();
        for (int i = 0; i < 10000000; i++) {
            isIpInCidr("192.128.1.128","192.128.1.134/25");
        }
        start = System.currentTimeMillis() - start;
        System.out.println("cost:" +start+ "ms");
    }

}
