package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    private LockStandIn lock;

    @Before
    public void registerThenLeaveSetup() {
        AndroidHost.prepare();
        lock = new LockStandIn("H300", "00:11:22:33:44:07", "SN0000000007");
        lock.activated = true;
        lock.powerOn();
        Flows.register(lock, "246810", "246810");
        lock.mode = LockStandIn.Mode.NORMAL;
    }

    private MainActivity typeAtKeypad(String password) {
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.run(2000);
        Flows.type(keypad, password);
        AndroidHost.run(2000);
        return keypad;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString();
    }

    @Test
    public void rightPasswordOpens() {
        MainActivity keypad = typeAtKeypad("246810");
        assertEquals("开门成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isFinishing());
        assertEquals(0x13, lock.logs.get(0)[0]);
    }

    @Test
    public void wrongPasswordIsRefused() {
        typeAtKeypad("135790");
        assertEquals("密码错误，请重试。", dialogText());
        assertEquals(0x12, lock.logs.get(0)[0]);
    }

    @Test
    public void noLockInRangeIsReported() {
        lock.powerOff();
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        Flows.type(keypad, "246810");
        assertEquals("请将手机靠近门锁刷卡区", ShadowToast.getTextOfLatestToast());
        AndroidHost.run(15000);
        assertEquals("没有探测到门锁，请重试", dialogText());
    }

    @Test
    public void lockWithoutThisPhoneIsNamed() {
        lock.powerOff();
        LockStandIn other = new LockStandIn("H300", "00:11:22:33:44:08", "SN0000000008");
        other.mode = LockStandIn.Mode.NORMAL;
        other.powerOn();
        AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.run(7000);
        assertEquals("该手机未在此门锁中注册", dialogText());
    }
}
