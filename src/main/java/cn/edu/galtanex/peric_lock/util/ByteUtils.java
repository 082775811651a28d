/*
 * Small byte helpers: ASCII decoding, packing six decimal digits into three bytes, and splitting
 * or building bytes that hold two decimal digits as nibbles.
 */
package cn.edu.galtanex.peric_lock.util;

import java.io.UnsupportedEncodingException;

/**
 * 字节数组工具类
 */

public class ByteUtils {
    public static String bytesToAscii(byte[] bytes) {
        String asciiStr = "";
        try {
            // Decodes with the ASCII charset and strips every hyphen; null input yields an empty
            // string.
            asciiStr = bytes != null ? new String(bytes, "ASCII")
                    .replace("-", "") : "";
        } catch (UnsupportedEncodingException e) {

        }
        return asciiStr;
    }

    /**
     * 数字字符串转换为byte数组：6个数字包装成3个字节
     *
     * @param digits 至少6位的数字字符串
     * @return 3个字节的数组
     */
    public static byte[] packDigits(String digits) {

        byte[] packed = new byte[3];
        String digitsStr = "0123456789";
        int value = 0;

        // Each digit takes four bits, so "123456" becomes 0x123456 and packs to {0x12, 0x34,
        // 0x56}; a string shorter than six characters throws StringIndexOutOfBoundsException.
        for (int i = 0; i < 6; ++i) {
            value <<= 4;
            value += (byte) digitsStr.indexOf(digits.charAt(i));
        }

        packed[2] = (byte) value; // 低位，保存最右边的数字对
        value >>= 8;
        packed[1] = (byte) value;
        value >>= 8;
        packed[0] = (byte) value; // 高位，保存最左边的数字对
        return packed;
    }

    /**
     * 求出byte高位：0xF0高位，把自己取出来放到低位即可
     */
    public static int highNibble(byte b) {
        // Masking with 0xF0 after sign extension keeps the result within 0 to 15; for example,
        // byte 0xA7 gives 10 here and 7 from lowNibble.
        return (0xF0 & b) >> 4;
    }

    public static int lowNibble(byte b) {
        return 0x0F & b;
    }

    /**
     * 数字转换为Byte：十位和个位两个一位数，包装成一个byte
     */
    public static byte toBcdByte(int number) {
        // Meant for 0 to 99, so 42 packs to 0x42; for larger values only the low four bits of
        // number / 10 are kept.
        if (number == 0) {
            return 0;
        }
        return packNibbles(number / 10, number % 10);
    }

    /**
     * 半字节组合：组装在一个字节中，注意要屏蔽
     */
    private static byte packNibbles(int high, int low) {
        return (byte) (((low & 0x0F) | ((high & 0x0F) << 4)));
    }
}
