/*
 * Holds one log entry as four strings (date, time, key, event) and turns a one-byte event code
 * into one of the event string constants defined here. The constants fall into groups: open
 * attempts by card, phone or fingerprint, each failed or succeeded; deleting, registering or
 * modifying each key kind; and deleting all keys. getStrEventFromCode is static, so a caller can
 * decode the byte first and pass the text to the constructor as its fourth argument.
 */
package cn.edu.galtanex.peric_lock.models;

public class LogInfoModel {
    private String date;
    private String time;
    private String key;
    /**
     * Set from the constructor's stateCode parameter and stored unchanged, with no check against
     * the constants below.
     */
    private String event;

    /**
     * In getStrEventFromCode, codes 0x10 to 0x15 map to these six in order, so each even code
     * gives a failure and the next odd code its success.
     */
    public static final String CARD_OPEN_FAIL = "卡验证失败";
    public static final String CARD_OPEN_SUCCEED = "卡验证成功";
    public static final String PHONE_OPEN_FAIL = "手机验证失败";
    public static final String PHONE_OPEN_SUCCEED = "手机验证成功";
    public static final String FINGERPRINT_OPEN_FAIL = "指纹验证失败";
    public static final String FINGERPRINT_OPEN_SUCCEED = "指纹验证成功";

    /**
     * Codes 0x20 to 0x28 map to these nine constants in order: card, then phone, then fingerprint,
     * each as deleted, registered, modified.
     */
    public static final String CARD_DELETED = "删除钥匙卡";
    public static final String CARD_REGISTERED = "新增钥匙卡";
    public static final String CARD_MODIFIED = "修改钥匙卡";

    public static final String PHONE_DELETED = "删除手机钥匙";
    public static final String PHONE_REGISTERED = "新增手机钥匙";
    public static final String PHONE_MODIFIED = "修改手机钥匙";

    public static final String FINGERPRINT_DELETED = "删除指纹钥匙";
    public static final String FINGERPRINT_REGISTERED = "新增指纹钥匙";
    public static final String FINGERPRINT_MODIFIED = "修改指纹钥匙";

    public static final String ALL_DELETED = "删除所有钥匙";

    public LogInfoModel(String date, String time, String key, String stateCode) {
        this.date = date;
        this.time = time;
        this.key = key;
        this.event = stateCode;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Returns null for any byte not listed, including the gaps 0x16 to 0x1F and 0x29 to 0x4F, so
     * callers must handle a null event. For example 0x13 gives PHONE_OPEN_SUCCEED and 0x29 gives
     * null.
     */
    public static String getStrEventFromCode(byte eventByteCode) {
        String str = null;
        switch (eventByteCode) {
            case 0x10:
                str = CARD_OPEN_FAIL;
                break;
            case 0x11:
                str = CARD_OPEN_SUCCEED;
                break;
            case 0x12:
                str = PHONE_OPEN_FAIL;
                break;
            case 0x13:
                str = PHONE_OPEN_SUCCEED;
                break;
            case 0x14:
                str = FINGERPRINT_OPEN_FAIL;
                break;
            case 0x15:
                str = FINGERPRINT_OPEN_SUCCEED;
                break;

            case 0x20:
                str = CARD_DELETED;
                break;
            case 0x21:
                str = CARD_REGISTERED;
                break;
            case 0x22:
                str = CARD_MODIFIED;
                break;
            case 0x23:
                str = PHONE_DELETED;
                break;
            case 0x24:
                str = PHONE_REGISTERED;
                break;
            case 0x25:
                str = PHONE_MODIFIED;
                break;
            case 0x26:
                str = FINGERPRINT_DELETED;
                break;
            case 0x27:
                str = FINGERPRINT_REGISTERED;
                break;
            case 0x28:
                str = FINGERPRINT_MODIFIED;
                break;
            case 0x50:
                str = ALL_DELETED;
                break;

            default:
        }
        return str;
    }
}
