/*
 * Unit tests for ByteUtils, HexUtils, Md5Util, LockDal, SpUtils and PostHelper. They run under
 * Robolectric for the Context that the database and preferences need. The preference test calls
 * AndroidHost.prepare so that SpUtils's cached preferences start empty. The PostHelper test
 * advances the main looper by hand to measure when posted work runs.
 */
package cn.edu.galtanex.peric_lock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.edu.galtanex.peric_lock.handler.PostHelper;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void digitsAndTimesArePackedAsBcd() {
        // Two decimal digits go into each byte, the first in the high nibble, and leading zeros
        // are kept: "000990" gives 00 09 90.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, ByteUtils.packDigits("123456"));
        assertArrayEquals(new byte[]{0x00, 0x09, (byte) 0x90}, ByteUtils.packDigits("000990"));
        // Tens go in the high nibble and units in the low one, so 59 gives 0x59 and 7 gives 0x07.
        assertEquals(0x59, ByteUtils.toBcdByte(59));
        assertEquals(0x07, ByteUtils.toBcdByte(7));
        assertEquals(0, ByteUtils.toBcdByte(0));
        assertEquals(9, ByteUtils.highNibble((byte) 0x95));
        assertEquals(5, ByteUtils.lowNibble((byte) 0x95));
        // The hyphen in "H-300Z" is not kept.
        assertEquals("H300Z", ByteUtils.bytesToAscii("H-300Z".getBytes()));
    }

    @Test
    public void hexAndMd5() {
        // bytesToHex writes uppercase pairs with no separators, while the MD5 digest below is
        // lowercase.
        assertEquals("0AFF10", HexUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x10}));
        // hexToBytes returns the decoded bytes as text: 0x41 0x42 gives "AB".
        assertEquals("AB", HexUtils.hexToBytes("4142"));
        assertEquals("[0A,FF]", HexUtils.bytesToHexPreview((byte) 0x0A, (byte) 0xFF));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("", Md5Util.md5(""));
    }

    @Test
    public void lockRecordsAreStoredOncePerAddress() {
        Context app = RuntimeEnvironment.getApplication();
        LockDal dal = new LockDal(app);
        LockModel lock = new LockModel("00:11:22:33:44:71", new byte[16], new byte[16], "门锁", new byte[]{3},
                "SN0000000071".getBytes(), "H-400 ".getBytes(), new byte[]{2, 1});
        // A second insert for the same MAC still returns true but leaves a single row.
        assertTrue(dal.insertForH300(lock));
        assertTrue(dal.insertForH300(lock));
        assertEquals(1, dal.findAll().size());
        assertTrue(dal.updateLockNameByMac("00:11:22:33:44:71", "大门"));
        assertEquals("大门", dal.findAll().get(0).getLockName());
        // Renaming by MAC leaves the other columns alone; the number is still {3}.
        assertArrayEquals(new byte[]{3}, dal.findAll().get(0).getNumber());
        assertTrue(dal.exists("00:11:22:33:44:71"));
        assertTrue(dal.delete("00:11:22:33:44:71"));
        assertFalse(dal.exists("00:11:22:33:44:71"));
        dal.insertRepairedLocks("SN0000000071".getBytes());
        assertNull(dal.find8A());
        // find8A gives null until insert8A stores the eight bytes, and a lock inserted by
        // insertRepairedLocks does not change that.
        assertTrue(dal.insert8A(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, dal.find8A());
    }

    @Test
    public void preferencesKeepEachKey() {
        Context app = AndroidHost.prepare();
        SpUtils.putInt(app, "no_register", 1);
        SpUtils.putString(app, "activate_ume", "张三");
        SpUtils.putBoolean(app, "voice_set", false);
        assertEquals(1, SpUtils.getInt(app, "no_register", 0));
        assertEquals("张三", SpUtils.getString(app, "activate_ume", ""));
        assertFalse(SpUtils.getBoolean(app, "voice_set", true));
        // After remove, the key reads back as the default given to getInt.
        SpUtils.remove(app, "no_register", 1);
        assertEquals(0, SpUtils.getInt(app, "no_register", 0));
    }

    @Test
    public void postHelperRunsAfterAFrame() {
        List<String> ran = new ArrayList<>();
        // Nothing has run after 10 ms of main-looper time but it has after 20, so the post waits
        // more than 10 ms and at most 20.
        PostHelper.postDelayed(() -> ran.add("ran"));
        AndroidHost.run(10);
        assertTrue(ran.isEmpty());
        AndroidHost.run(10);
        assertEquals(1, ran.size());
    }
}
