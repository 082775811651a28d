/*
 * Sends text as SMS through the default SmsManager, splitting long messages with divideMessage and
 * sending each part on its own, with no sent or delivery reports.
 */
package cn.edu.galtanex.peric_lock.util;

import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsUtils {
    //发送短信
    public static void sendSms(String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> strings = smsManager.divideMessage(message);
        for (String str : strings) {
            smsManager.sendTextMessage(number, null, str, null, null);
        }
    }
}
