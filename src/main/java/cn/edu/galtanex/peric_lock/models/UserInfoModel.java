/*
 * Models one lock user decoded from raw bytes: a packet id, a GB2312 name, an id, a password and a
 * five-byte authorization block. The constructor and both setUserAuthorizationTime overloads
 * derive the display strings name, time and day from the bytes, so these strings follow the bytes
 * only when the bytes change through those methods. Byte 0 of the block has one weekday bit per
 * day, 0x01 for Monday through 0x40 for Sunday, and 0x80 to switch day and time control off. Bytes
 * 1 to 4 hold start hour, start minute, end hour and end minute, two decimal digits per byte. The
 * getters turn the block back into weekday flags and hour and minute pairs for editing.
 */
package cn.edu.galtanex.peric_lock.models;

import android.util.Log;

import cn.edu.galtanex.peric_lock.util.ByteUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class UserInfoModel implements Serializable {
    private static final String TAG = "UserInfoModel";
    private byte packageId;
    /**
     * The byte arrays are kept as the same objects the caller passed, so later changes made by the
     * caller to those arrays show here.
     */
    private byte[] userName;
    private byte[] userId;
    private byte[] userPassword;
    private byte[] userAuthorizationTime;
    /**
     * The display strings are derived from the byte arrays. The String-only constructor sets them
     * directly and leaves every byte array null.
     */
    private String name;
    private String time;
    private String day;
    /**
     * Count of leading name bytes decoded into name. Only the byte-array constructor sets it.
     */
    private int nameLength;

    public UserInfoModel(byte packageId, byte[] userName, byte[] userId, byte[] userPassword, byte[] userAuthorizationTime) {
        this.packageId = packageId;
        this.userName = userName;
        this.userId = userId;
        this.userPassword = userPassword;
        this.userAuthorizationTime = userAuthorizationTime;
        // A 14-byte name is taken whole; any other length is cut at its first zero byte, if any.
        if (userName.length == 14) {
            nameLength = 14;
        } else {
            nameLength = userName.length;
            for (int i = 0; i < userName.length; i++) {
                if (userName[i] == 0) {
                    nameLength = i;
                    break;
                }
            }
        }
        // Decodes only the first nameLength bytes. For example, a 16-byte name whose third byte is
        // the first zero gives nameLength 2, and two bytes are decoded. If the GB2312 charset is
        // unavailable, name falls back to a fixed placeholder.
        try {
            Log.d(TAG, "userName=" + Arrays.toString(userName));
            byte[] lastName = Arrays.copyOfRange(userName, 0, nameLength);
            Log.d(TAG, "最后拷贝的结果copyOfRange=" + Arrays.toString(lastName));
            this.name = new String(lastName, "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.name = "未知";
        }
        // When bit 0x80 is set there is no day or time limit, so fixed all-day text is used and
        // bytes 1 to 4 are not read. Otherwise the array must hold at least five bytes.
        if ((this.userAuthorizationTime[0] & 0x80) != 0) {
            this.time = "00:00 ~ 23:59";
            this.day = "星期一二三四五六日";
        } else {
            // Builds start and end as hour and minute pairs, each byte printed as its highNibble
            // followed by its lowNibble. With the packing used by
            // setUserAuthorizationTime(boolean, ...), byte 0x09 carries tens 0 and units 9.
            this.time = String.valueOf(ByteUtils.highNibble(userAuthorizationTime[1])) + ByteUtils.lowNibble(userAuthorizationTime[1])
                    + ":" + ByteUtils.highNibble(userAuthorizationTime[2]) + ByteUtils.lowNibble(userAuthorizationTime[2]) +
                    " ~ " + ByteUtils.highNibble(userAuthorizationTime[3]) + ByteUtils.lowNibble(userAuthorizationTime[3]) +
                    ":" + ByteUtils.highNibble(userAuthorizationTime[4]) + ByteUtils.lowNibble(userAuthorizationTime[4]);
            // Appends one character for each set weekday bit, Monday first. For the first six days
            // a cleared bit adds U+3000, the ideographic space, so the following days keep their
            // column.
            this.day = "星期";
            if ((this.userAuthorizationTime[0] & 0x01) != 0) {
                this.day += "一";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x02) != 0) {
                this.day += "二";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x04) != 0) {
                this.day += "三";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x08) != 0) {
                this.day += "四";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x10) != 0) {
                this.day += "五";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x20) != 0) {
                this.day += "六";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x40) != 0) {
                this.day += "日";
            }
        }

    }

    public byte getPackageId() {
        return packageId;
    }

    /**
     * 确定用户授权时间控制是否启用
     *
     * @return 授权时间控制是否启用
     */
    public boolean isDayTimeControlEnabled() {
        // True when bit 0x80 of byte 0 is clear. It needs a non-null block, which the String-only
        // constructor does not provide.
        return (userAuthorizationTime[0] & 0x80) == 0;
    }

    /**
     * 确定用户各天的权限
     *
     * @return 用户各天的权限
     */
    public boolean[] getDayControl() {
        // Indices 0 to 6 follow bits 0x01 to 0x40 of byte 0, and with control off every day is
        // allowed. For example, byte 0 = 0x05 gives true at indices 0 and 2 only.
        boolean[] day = new boolean[7];
        if (isDayTimeControlEnabled()) {
            if ((this.userAuthorizationTime[0] & 0x01) != 0) {
                day[0] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x02) != 0) {
                day[1] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x04) != 0) {
                day[2] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x08) != 0) {
                day[3] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x10) != 0) {
                day[4] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x20) != 0) {
                day[5] = true;
            }
            if ((this.userAuthorizationTime[0] & 0x40) != 0) {
                day[6] = true;
            }
        } else {
            for (int i = 0; i < 7; i++) {
                day[i] = true;
            }
        }
        return day;
    }

    /**
     * int[0] -> 时 , int[1] -> 分
     */
    public int[] getTimeControlStart() {
        // Combines the two nibble values of byte 1 (hour) and byte 2 (minute) as tens * 10 +
        // units. With control off the start is 00:00, matching the all-day display text.
        int[] time = new int[2];
        if (isDayTimeControlEnabled()) {
            time[0] = ByteUtils.highNibble(userAuthorizationTime[1]) * 10 + ByteUtils.lowNibble(userAuthorizationTime[1]);
            time[1] = ByteUtils.highNibble(userAuthorizationTime[2]) * 10 + ByteUtils.lowNibble(userAuthorizationTime[2]);
        } else {
            time[0] = 0;
            time[1] = 0;
        }

        return time;
    }

    /**
     * int[0] -> 时 , int[1] -> 分
     */
    public int[] getTimeControlEnd() {
        // Decodes bytes 3 and 4 the same way as the start. With control off the end is 23:59.
        int[] time = new int[2];
        if (isDayTimeControlEnabled()) {
            time[0] = ByteUtils.highNibble(userAuthorizationTime[3]) * 10 + ByteUtils.lowNibble(userAuthorizationTime[3]);
            time[1] = ByteUtils.highNibble(userAuthorizationTime[4]) * 10 + ByteUtils.lowNibble(userAuthorizationTime[4]);
        } else {
            time[0] = 23;
            time[1] = 59;
        }
        return time;
    }

    /**
     * Builds a display-only record whose byte arrays stay null. isDayTimeControlEnabled,
     * getDayControl and the time getters therefore need setUserAuthorizationTime(boolean, ...) to
     * allocate the block first.
     */
    public UserInfoModel(String name, String time, String day) {
        this.name = name;
        this.time = time;
        this.day = day;
    }

    public byte[] getUserName() {
        return userName;
    }

    /**
     * Decodes the whole array with no cut at a zero byte, which the byte-array constructor does
     * make. nameLength is left unchanged.
     */
    public void setUserName(byte[] userName) {
        this.userName = userName;
        try {
            this.name = new String(userName, "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.name = "未知";
        }
    }

    public byte[] getUserId() {
        return userId;
    }

    public byte[] getUserPassword() {
        return userPassword;
    }

    public byte[] getUserAuthorizationTime() {
        return userAuthorizationTime;
    }

    public void setUserAuthorizationTime(byte[] userAuthorizationTime) {
        // The array is stored, and the display strings below rebuilt from it, only when it is
        // non-null and five bytes long; otherwise nothing changes.
        if ((userAuthorizationTime != null) && (userAuthorizationTime.length == 5)) {
            this.userAuthorizationTime = userAuthorizationTime;
        } else {
            return;
        }
        // Rebuilds time and day by the same rules as the constructor, so the display strings match
        // the newly stored bytes.
        if ((userAuthorizationTime[0] & 0x80) != 0) {
            this.time = "00:00 ~ 23:59";
            this.day = "星期一二三四五六日";
        } else {
            this.time = String.valueOf(ByteUtils.highNibble(userAuthorizationTime[1])) + ByteUtils.lowNibble(userAuthorizationTime[1])
                    + ":" + ByteUtils.highNibble(userAuthorizationTime[2]) + ByteUtils.lowNibble(userAuthorizationTime[2]) +
                    " ~ " + ByteUtils.highNibble(userAuthorizationTime[3]) + ByteUtils.lowNibble(userAuthorizationTime[3]) +
                    ":" + ByteUtils.highNibble(userAuthorizationTime[4]) + ByteUtils.lowNibble(userAuthorizationTime[4]);
            this.day = "星期";
            if ((userAuthorizationTime[0] & 0x01) != 0) {
                this.day += "一";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x02) != 0) {
                this.day += "二";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x04) != 0) {
                this.day += "三";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x08) != 0) {
                this.day += "四";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x10) != 0) {
                this.day += "五";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x20) != 0) {
                this.day += "六";
            } else {
                this.day += "\u3000";
            }
            if ((userAuthorizationTime[0] & 0x40) != 0) {
                this.day += "日";
            }
        }
    }

    /**
     * A null block is allocated here, so this overload works after the String-only constructor.
     * With control off, all five bytes become 0xFF, which sets bit 0x80. With control on, bytes
     * are written only when both times are in range (hour 0 to 23, minute 0 to 59) and day has
     * seven entries. Otherwise the bytes keep their previous contents, and the display strings are
     * still rebuilt from them.
     */
    public void setUserAuthorizationTime(boolean isTimeControlEnable, int[] start, int[] end, boolean[] day) {
        if (this.userAuthorizationTime == null) {
            this.userAuthorizationTime = new byte[5];
        }
        if (!isTimeControlEnable) {
            for (int i = 0; i < this.userAuthorizationTime.length; i++) {
                this.userAuthorizationTime[i] = (byte) 0xFF;
            }
        } else if ((start[0] >= 0) && (start[0] <= 23) && (start[1] >= 0) && (start[1] <= 59) &&
                (end[0] >= 0) && (end[0] <= 23) && (end[1] >= 0) && (end[1] <= 59) && (day.length == 7)) {
            // Packs the weekday flags into byte 0, index 0 on bit 0x01 up to index 6 on 0x40,
            // leaving bit 0x80 clear to mark control on. For example,
            // {true,false,true,false,false,false,false} gives 0x05.
            int temp = 0;
            if (day[6]) {
                temp |= 0x40;
            }
            if (day[5]) {
                temp |= 0x20;
            }
            if (day[4]) {
                temp |= 0x10;
            }
            if (day[3]) {
                temp |= 0x08;
            }
            if (day[2]) {
                temp |= 0x04;
            }
            if (day[1]) {
                temp |= 0x02;
            }
            if (day[0]) {
                temp |= 0x01;
            }
            this.userAuthorizationTime[0] = (byte) temp;
            // Stores each value as two decimal digits, tens in the upper four bits and units in
            // the lower four. For 9:30 to 17:45, bytes 1 to 4 become 0x09, 0x30, 0x17, 0x45.
            temp = (start[0] / 10) << 4;
            temp += start[0] % 10;
            this.userAuthorizationTime[1] = (byte) temp;
            temp = (start[1] / 10) << 4;
            temp += start[1] % 10;
            this.userAuthorizationTime[2] = (byte) temp;
            temp = (end[0] / 10) << 4;
            temp += end[0] % 10;
            this.userAuthorizationTime[3] = (byte) temp;
            temp = (end[1] / 10) << 4;
            temp += end[1] % 10;
            this.userAuthorizationTime[4] = (byte) temp;
        }

        // Runs whichever branch above was taken, including neither, so the display strings always
        // reflect the bytes now stored.
        if ((this.userAuthorizationTime[0] & 0x80) != 0) {
            this.time = "00:00 ~ 23:59";
            this.day = "星期一二三四五六日";
        } else {
            this.time = String.valueOf(ByteUtils.highNibble(userAuthorizationTime[1])) + ByteUtils.lowNibble(userAuthorizationTime[1])
                    + ":" + ByteUtils.highNibble(userAuthorizationTime[2]) + ByteUtils.lowNibble(userAuthorizationTime[2]) +
                    " ~ " + ByteUtils.highNibble(userAuthorizationTime[3]) + ByteUtils.lowNibble(userAuthorizationTime[3]) +
                    ":" + ByteUtils.highNibble(userAuthorizationTime[4]) + ByteUtils.lowNibble(userAuthorizationTime[4]);
            this.day = "星期";
            if ((this.userAuthorizationTime[0] & 0x01) != 0) {
                this.day += "一";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x02) != 0) {
                this.day += "二";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x04) != 0) {
                this.day += "三";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x08) != 0) {
                this.day += "四";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x10) != 0) {
                this.day += "五";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x20) != 0) {
                this.day += "六";
            } else {
                this.day += "\u3000";
            }
            if ((this.userAuthorizationTime[0] & 0x40) != 0) {
                this.day += "日";
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getDay() {
        return day;
    }
}
