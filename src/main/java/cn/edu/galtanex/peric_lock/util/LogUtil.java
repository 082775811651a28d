/*
 * Offers logging entry points whose bodies are empty, so calls have no effect, though callers
 * still build the message strings.
 */
package cn.edu.galtanex.peric_lock.util;

/**
 * 日志工具类，所有输出均已关闭
 */
public class LogUtil {

    public static void logVerbose(String tag, String info) {
    }

    public static void logDebug(String tag, String info) {
    }

    public static void logInfo(String tag, String info) {
    }

    public static void logError(String tag, String info) {
    }
}
