/*
 * Opens the door from the keypad against a LockStandIn that has already been registered through
 * the real registration flow, then put into NORMAL mode. Each test times the search and connection
 * with AndroidHost.run and checks the outcome through toasts, the latest dialog's info text, the
 * lock's own log, or sent broadcasts. Powering the lock on or off between steps covers the cases
 * of no lock in range and a dropped link. One test uses BluetoothLeService directly to check that
 * the previous GATT link is closed when a second address is connected.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    private LockStandIn lock;

    @Before
    public void registerThenLeaveSetup() {
        AndroidHost.prepare();
        lock = new LockStandIn("H300", "00:11:22:33:44:07", "SN0000000007");
        // The lock must be active and powered before Flows.register can complete; the mode changes
        // only after registration.
        lock.activated = true;
        lock.powerOn();
        Flows.register(lock, "246810", "246810");
        lock.mode = LockStandIn.Mode.NORMAL;
    }

    private MainActivity typeAtKeypad(String password) {
        // The two 2000 ms runs let the keypad find and connect to the lock before typing, then let
        // the lock answer.
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.run(2000);
        Flows.type(keypad, password);
        AndroidHost.run(2000);
        return keypad;
    }

    private static String dialogText() {
        // Reads the info text of whichever dialog was shown last, so call it only after the dialog
        // you mean has appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString();
    }

    @Test
    public void rightPasswordOpens() {
        MainActivity keypad = typeAtKeypad("246810");
        assertEquals("开门成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isFinishing());
        // The first log entry's leading byte is 0x13 for an accepted password, while the refusal
        // test expects 0x12.
        assertEquals(0x13, lock.logs.get(0)[0]);
        Application app = RuntimeEnvironment.getApplication();
        int lockData = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Every lock-data broadcast must name the app's own package, and at least one must
            // have been sent while the door opened.
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(sent.getAction())) {
                assertEquals(app.getPackageName(), sent.getPackage());
                lockData++;
            }
        }
        assertTrue(lockData > 0);
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity keypad = typeAtKeypad("135790");
        assertEquals("密码错误，请重试。", dialogText());
        assertEquals(0x12, lock.logs.get(0)[0]);
        // The next try, with the lock out of reach, still ends in the search failure.
        lock.powerOff();
        AndroidHost.tapInDialog("我知道了");
        AndroidHost.run(1500);
        Flows.type(keypad, "246810");
        // 15000 ms is enough for the search to give up and show its failure dialog.
        AndroidHost.run(15000);
        assertEquals("没有探测到门锁，请重试", dialogText());
    }

    @Test
    public void homeKeyLeavesAfterALinkDrop() {
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.run(2000);
        // The link is dropped first so the home-key broadcast arrives while the keypad has no
        // connection.
        lock.powerOff();
        AndroidHost.run(500);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        AndroidHost.run(100);
        assertTrue(keypad.isFinishing());
    }

    @Test
    public void connectingToAnotherLockClosesTheFirstLink() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.connect(lock.address);
        // Connecting to a second address must close the GATT that was opened for the first lock,
        // which is the last entry in that device's list.
        service.connect("00:11:22:33:44:08");
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address)).getBluetoothGatts();
        assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
    }

    @Test
    public void noLockInRangeIsReported() {
        lock.powerOff();
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        Flows.type(keypad, "246810");
        // The hint toast appears at once, before the search runs out.
        assertEquals("请将手机靠近门锁刷卡区", ShadowToast.getTextOfLatestToast());
        AndroidHost.run(15000);
        assertEquals("没有探测到门锁，请重试", dialogText());
    }

    @Test
    public void lockWithoutThisPhoneIsNamed() {
        lock.powerOff();
        // This lock was never registered with the phone, and the registered one is off, so the
        // only lock found does not know this phone.
        LockStandIn other = new LockStandIn("H300", "00:11:22:33:44:08", "SN0000000008");
        other.mode = LockStandIn.Mode.NORMAL;
        other.powerOn();
        AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.run(7000);
        assertEquals("该手机未在此门锁中注册", dialogText());
    }
}
