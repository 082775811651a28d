/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters.
 */
package cn.edu.galtanex.peric_lock.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密工具类
 */
public class Md5Util {
    public static String md5 (String string) {
        // TextUtils.isEmpty is true for null as well as an empty string, and both return "", as
        // does a missing MD5 algorithm below.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        LogUtil.logDebug("MD5UTIL", "string.length=" + string.length());
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that charset.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;

        } catch (NoSuchAlgorithmException e) {
            LogUtil.logError("MD5UTIL", "md5加密错误");
            e.printStackTrace();
        }
        return "";
    }
}
