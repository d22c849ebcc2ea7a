/*
 * Static helpers for the protocol: a 16-bit CRC over a byte array, and hex text for a single byte
 * or an array.
 */
package ru.vallera.pos.scales.massak.protocol100;

import org.apache.commons.lang3.StringUtils;

public class ScalesUtils {
    private static final int POLY = 0x1021;
    private static final int MAX = 32768;
    private static final int INITIAL = 65535;

    /**
     * For each byte, the inner loop tests bits 15 down to 8 of the running crc, shifting and
     * xoring POLY, to build a. The crc then shifts one byte left, is xored with a, and takes the
     * new byte in its low 8 bits.
     */
    public static short calcCRC(byte[] bytes) {
        // CRC-16 с полиномом 0x1021 и начальным значением 0
        int crc = 0;
        int temp;
        int a;
        for (byte b : bytes) {
            a = 0;
            temp = crc >> 8 << 8;
            for (int bit = 0; bit < 8; bit++) {
                if (((temp ^ a) & MAX) != 0) {
                    a = (a << 1) ^ POLY;
                } else {
                    a <<= 1;
                }
                temp <<= 1;
            }
            crc = a ^ (crc << 8) ^ (b & 0xFF);
        }
        // INITIAL acts here as a 16-bit mask. For example, the input {0x05} gives 0x0005, since
        // the first byte only fills the low 8 bits, and an empty array gives 0.
        return (short) (crc & INITIAL);
    }

    public static String toHex(byte value) {
        // The & 0xFF keeps a negative byte from sign-extending, so -1 gives 0xFF and 10 gives
        // 0x0A.
        return "0x" + StringUtils.leftPad(Integer.toHexString(value & 0xFF).toUpperCase(), 2, '0');
    }

    public static String arrayToString(byte[] b) {
        StringBuilder result = new StringBuilder();
        result.append('[');
        // Null and empty input both print as [null].
        if (b == null || b.length <= 0) {
            result.append("null");
        } else {
            for (int i = 0; i < b.length - 1; i++) {
                result.append(toHex(b[i])).append(", ");
            }
            result.append(toHex(b[b.length - 1]));
        }
        result.append(']');
        return result.toString();
    }
}
