/*
 * Splits an inclusive IPv4 address range into CIDR blocks that cover it exactly. Addresses are
 * parsed into unsigned values held in a long. toCidrList repeatedly takes the largest block that
 * starts aligned at the current address and still fits in the remaining range, then moves past
 * that block.
 */
package com.prinofen.netbridge;

import java.util.ArrayList;
import java.util.List;

public class IpRangeSplitter {
    /**
     * Entry n is the 32-bit mask with n leading one bits, so netmasks[24] covers the first three
     * octets.
     */
    public static final int[] netmasks;

    static {
        netmasks = new int[] { 0, 0x80000000, 0xC0000000, 0xE0000000,
                0xF0000000, 0xF8000000, 0xFC000000, 0xFE000000, 0xFF000000,
                0xFF800000, 0xFFC00000, 0xFFE00000, 0xFFF00000, 0xFFF80000,
                0xFFFC0000, 0xFFFE0000, 0xFFFF0000, 0xFFFF8000, 0xFFFFC000,
                0xFFFFE000, 0xFFFFF000, 0xFFFFF800, 0xFFFFFC00, 0xFFFFFE00,
                0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0, 0xFFFFFFE0, 0xFFFFFFF0,
                0xFFFFFFF8, 0xFFFFFFFC, 0xFFFFFFFE, 0xFFFFFFFF };
    }
    
    private static long parseIp(String ip) {
        long[] ipl = new long[4];
        String[] ipg = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            // Exactly four dot-separated parts are needed. Fewer parts throw
            // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
            ipl[i] = Long.valueOf(ipg[i]);
        }
        return (ipl[0] << 24) + (ipl[1] << 16) + (ipl[2] << 8) + ipl[3];
    }

    private static String formatIp(long ip) {
        return String.valueOf(ip >>> 24) + "."
                + String.valueOf((ip & 0x00FFFFFFL) >>> 16) + "."
                + String.valueOf((ip & 0x0000FFFFL) >>> 8) + "."
                + String.valueOf(ip & 0x000000FFL);
    }

    public static List<String> toCidrList(String ip_from, String ip_to) {

        long ipFrom = parseIp(ip_from);
        long ipTo = parseIp(ip_to);

        List<String> cidrList = new ArrayList<>();

        long currentFrom = ipFrom;
        // If the start address is above the end address, the result is an empty list.
        while (ipTo >= currentFrom) {

            byte maxSize = 32;
            while (maxSize > 0) {
                // Widening the int mask sign-extends it into the high 32 bits. This is harmless
                // because currentFrom never exceeds 32 bits.
                long mask = netmasks[maxSize - 1];
                long maskedBase = currentFrom & mask;
                if (maskedBase != currentFrom) {
                    break;
                }
                maxSize--;
            }
            double x = Math.log(ipTo - currentFrom + 1) / Math.log(2);
            byte maxDiff = (byte) (32 - Math.floor(x));
            // Taking the larger prefix, which means the smaller block, satisfies both the
            // alignment limit and the remaining-size limit.
            if (maxSize < maxDiff) {
                maxSize = maxDiff;
            }
            String ip = formatIp(currentFrom);
            cidrList.add(ip + "/" + maxSize);
            // The block holds 2^(32 - prefix) addresses, 8 for /29, so the next pass starts at
            // 10.0.0.16.
            currentFrom += Math.pow(2, (32 - maxSize));
        }
        return cidrList;
    }
}
