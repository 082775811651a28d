/*
 * Formats bytes as uppercase two-digit hex, either in full or as a bracketed preview for logs, and
 * turns an uppercase hex string back into bytes wrapped in a String.
 */
package cn.edu.galtanex.peric_lock.util;

/*
 * 十六进制转换工具类
 */
public class HexUtils {
    /**
     * 将单个 byte 转化成两位大写的 16 进制字符串
     *
     * @param b 要转为16进制的 byte
     * @return 返回字符串形式的 16 进制数据
     */
    private static String toHexPair(byte b) {
        // 16进制转换为字符串
        String ret = Integer.toHexString(b & 0xFF);
        // Masking with 0xFF keeps negative bytes positive (-1 gives "ff"), and one-digit results
        // such as "a" get a leading zero, becoming "0A".
        if (ret.length() == 1) {
            ret = '0' + ret;
        }
        return ret.toUpperCase();
    }

    /**
     * 将 byte 数组转化成 16 进制的预览字符串，长度不小于20时只显示首尾部分
     *
     * @param bytes 要转为16进制的 byte 数组
     * @return 返回字符串形式的 16 进制数据
     */
    public static String bytesToHexPreview(byte... bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        if (bytes.length < 20) {
            builder.append("[");
            for (int i = 0; i < bytes.length; ++i) {
                builder.append(toHexPair(bytes[i])).append(",");
            }
            if (bytes.length > 0) {
                // Drops the trailing comma; an empty array skips this step and yields "[]".
                builder.setLength(builder.length() - 1);
            }
            builder.append("]");
        } else {
            // With 20 or more bytes, only indices 0 to 3 and the last five are shown, and "..."
            // follows a comma; for example, 20 bytes valued 0x00 to 0x13 give
            // [00,01,02,03,...0F,10,11,12,13].
            builder.append("[");
            for (int i = 0; i < 4; ++i) {
                builder.append(toHexPair(bytes[i])).append(",");
            }
            builder.append("...");
            for (int i = bytes.length - 5; i < bytes.length; ++i) {
                builder.append(toHexPair(bytes[i])).append(",");
            }
            builder.setLength(builder.length() - 1);
            builder.append("]");
        }

        return builder.toString();
    }

    /**
     * 把byte数组转化成大写的十六进制字符串
     *
     * @param data 要转换的byte数组
     * @return 十六进制字符串
     */
    public final static String bytesToHex(byte[] data) {
        // Writes the pairs with no separator; the capacity is only a starting size, and a null
        // array throws NullPointerException.
        StringBuffer sb = new StringBuffer(data.length);
        String hex = "";
        for (int i = 0; i < data.length; i++) {
            hex = Integer.toHexString(0xFF & data[i]);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 把传入的大写十六进制字符串转化成byte，并以字符串形式返回
     *
     * @param paramer 十六进制字符串
     * @return 由转换后的byte组成的字符串
     */
    public static String hexToBytes(String paramer) {
        String hexString = "0123456789ABCDEF";
        char[] hexChars = paramer.toCharArray();
        // Reads two characters per byte, so an odd trailing character is ignored, and only
        // uppercase digits appear in hexString; the bytes become a String through the platform
        // default charset.
        byte[] bytes = new byte[paramer.length() / 2];
        int pous = 0;
        for (int i = 0; i < bytes.length; i++) {
            pous = hexString.indexOf(hexChars[i * 2]) * 16
                    + hexString.indexOf(hexChars[i * 2 + 1]);
            bytes[i] = (byte) (pous & 0xff);
        }

        return new String(bytes);
    }
}
