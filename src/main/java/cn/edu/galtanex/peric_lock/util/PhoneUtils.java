/*
 * Checks for eight-digit numbers starting with 5, 6, 8 or 9.
 */
package cn.edu.galtanex.peric_lock.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
    public static boolean isPhoneNumber(String telphone) {
        String reg = "^(5|6|8|9)\\d{7}$";// 以5或6或8或9开头的后面7位数字
        Pattern compile = Pattern.compile(reg);
        // matches() needs the whole string to fit, so "91234567" passes while "912345678" or a
        // leading + does not; null input throws.
        Matcher matcher = compile.matcher(telphone);
        boolean matches = matcher.matches();
        if (matches) {
            return true;
        }
        return false;
    }

}
