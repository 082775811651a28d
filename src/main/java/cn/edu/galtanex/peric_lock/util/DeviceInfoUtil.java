/*
 * Static helpers that read the phone's model name from Build and format the current time.
 */
package cn.edu.galtanex.peric_lock.util;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The phone's name, used as the label in a lock's name, and the phone's clock as text.
 */
public class DeviceInfoUtil {

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /** The phone's clock as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        // Locale.US keeps the digits ASCII whatever the phone's language, and a new formatter for
        // each call avoids sharing a SimpleDateFormat between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
