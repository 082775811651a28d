/*
 * Reads and writes booleans, strings and ints in one private preferences file named "config".
 * Every method opens that file lazily into the shared static prefs field, so only the Context from
 * the first call is used and later ones are ignored. Each put commits on its own.
 */
package cn.edu.galtanex.peric_lock.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类
 */
public class SpUtils {
    /**
     * Set by whichever method runs first and reused by all the others.
     */
    private static SharedPreferences prefs;

    /**
     * 存入boolean类型的数据
     *
     * @param ctx 上下文
     * @param key 存入的键
     * @param val 存入的值
     */
    public static void putBoolean(Context ctx, String key, boolean val) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // commit writes to disk synchronously on the calling thread, and its boolean success
        // result is ignored.
        prefs.edit().putBoolean(key, val).commit();
    }

    /**
     * 获取boolean类型的数据
     *
     * @param ctx     上下文
     * @param key     获取的键
     * @param defVal 没有此键时的默认值
     */
    public static boolean getBoolean(Context ctx, String key, boolean defVal) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // Returns defVal only when the key is absent; a key stored with another type throws
        // ClassCastException.
        return prefs.getBoolean(key, defVal);
    }

    /**
     * 存入String类型的数据
     *
     * @param ctx 上下文
     * @param key 存入的键
     * @param val 存入的值
     */
    public static void putString(Context ctx, String key, String val) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        prefs.edit().putString(key, val).commit();
    }

    /**
     * 获取String类型的数据
     *
     * @param ctx     上下文
     * @param key     获取的键
     * @param defVal 没有此键时的默认值
     */
    public static String getString(Context ctx, String key, String defVal) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // Follows the same type rule as getBoolean, so a key that holds a boolean or int throws
        // ClassCastException.
        return prefs.getString(key, defVal);
    }

    /**
     * 存入int类型的数据
     *
     * @param ctx 上下文
     * @param key 存入的键
     * @param val 存入的值
     */
    public static void putInt(Context ctx, String key, int val) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // Each put is its own commit, so several values written in a row cost one disk write each.
        prefs.edit().putInt(key, val).commit();
    }

    /**
     * 获取int类型的数据
     *
     * @param ctx     上下文
     * @param key     获取的键
     * @param defVal 没有此键时的默认值
     */
    public static int getInt(Context ctx, String key, int defVal) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defVal);
    }



    /**
     * 删除某个指定的键值对
     *
     * @param ctx 上下文
     * @param key 键名
     * @param val 未使用
     */
    public static void remove(Context ctx, String key, int val) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // val has no effect; the key is removed and committed synchronously, and a missing key is
        // not an error.
        prefs.edit().remove(key).commit();
    }
}
