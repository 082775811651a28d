/*
 * Drives the settings, help, about, lock-list, remote-open and lock-record screens through
 * Robolectric against one stored H300 lock and an 8-byte key written before each test. Most tests
 * open a screen, tap a row or button, fetch the screen that tap started through AndroidHost, and
 * check its text, what it stored, or whether it finished. The shared helpers keep taps uniform:
 * `list` and `row` read a RecyclerView, and `opens` taps a row, closes the started screen and lets
 * the clock run. The remote-open test rebuilds the expected password on its own, so it fails if
 * the derivation drifts.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.MySqliteHelper;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
import cn.edu.galtanex.peric_lock.util.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Application context from AndroidHost.prepare(), reused for the DAO, preferences and database
     * deletion.
     */
    private Context app;

    @Before
    public void storedLock() {
        // prepare() runs before every insert so each test starts from the state it sets up, and
        // the lock and key below are the only stored data.
        app = AndroidHost.prepare();
        LockDal dal = new LockDal(app);
        dal.insertForH300(new LockModel("00:11:22:33:44:61", new byte[16], new byte[16],
                "H300门锁(phone)", new byte[]{0x0A}, "SN0000000061".getBytes(), "H-300 ".getBytes(), new byte[]{2, 1}));
        // The session key is stored separately from the lock row; the remote-open tests depend on
        // MainActivity loading this key.
        dal.insert8A(new byte[]{8, 7, 6, 5, 4, 3, 2, 1});
    }

    private static RecyclerView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static String row(RecyclerView list, int index) {
        // Reads the name label of a row already laid out, so the index must be one that is
        // currently attached as a child of the list.
        return ((TextView) list.getChildAt(index).findViewById(R.id.tv_name)).getText().toString();
    }

    /** Taps a row, checks the screen it opens, and comes back. */
    private static void opens(RecyclerView list, int index, Class<? extends Activity> screen) {
        // The opened screen is finished and the clock advanced 100 ms, so the next call taps the
        // same list again rather than the screen it started.
        list.getChildAt(index).performClick();
        AndroidHost.open(screen).finish();
        AndroidHost.run(100);
    }

    @Test
    public void settingsSaveTheSwitchAndOpenEachEntry() {
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        AndroidHost.tap(keypad, "btn_setting");
        SettingActivity settings = AndroidHost.open(SettingActivity.class);
        ((Switch) settings.findViewById(R.id.switch_bg)).setChecked(true);
        assertTrue(SpUtils.getBoolean(app, "BackGroundSet", false));
        RecyclerView menu = list(settings, R.id.recycler_view);
        assertEquals("已注册门锁", row(menu, 0));
        opens(menu, 0, RegisteredLockActivity.class);
        opens(menu, 1, RemoteOpenActivity.class);
        opens(menu, 2, HelpAndRepairActivity.class);
        RecyclerView about = list(settings, R.id.recycler_view_two);
        opens(about, 0, AboutUsActivity.class);
        opens(about, 1, UserAgreementActivity.class);
        settings.finish();
        // A fresh intent rebuilds the screen from scratch, so the switch can only be checked if it
        // was read back from the stored "BackGroundSet" value.
        SettingActivity again = AndroidHost.open(SettingActivity.class, new android.content.Intent(app, SettingActivity.class));
        assertTrue(((Switch) again.findViewById(R.id.switch_bg)).isChecked());
    }

    @Test
    public void helpAndAboutScreensShowTheirRows() {
        HelpAndRepairActivity help = Robolectric.setupActivity(HelpAndRepairActivity.class);
        // The list is looked up again on each call because `opens` runs the clock and the rows may
        // be rebound.
        opens(list(help, R.id.recycler_view), 0, RepairServiceOnlineActivity.class);
        opens(list(help, R.id.recycler_view), 1, RepairProgessActivity.class);
        opens(list(help, R.id.recycler_view), 2, FrequentlyAskedQuestionActivity.class);
        assertEquals("微信公众号", row(list(Robolectric.setupActivity(AboutUsActivityRecy.class), R.id.recycler_view), 0));
        for (Class<? extends Activity> screen : new Class[]{FrequentlyAskedQuestionActivity.class,
                AboutUsActivity.class, UserAgreementActivity.class}) {
            // Each text-only screen must show at least one string longer than 20 characters, which
            // shows its body text loaded and not only its title.
            assertTrue(screen.getSimpleName(), AndroidHost.texts(Robolectric.setupActivity(screen))
                    .stream().anyMatch(text -> text.length() > 20));
        }
    }

    @Test
    public void registeredLockIsRenamedAndBackedUp() {
        // The lock name from setup must appear as the first row of the open-lock list before it is
        // renamed.
        assertEquals("H300门锁(phone)", row(list(Robolectric.setupActivity(OpenLockActivity.class), R.id.recycler_view), 0));
        RegisteredLockActivity locks = AndroidHost.open(RegisteredLockActivity.class, new android.content.Intent(app, RegisteredLockActivity.class));
        list(locks, R.id.recycler_view).getChildAt(0).performClick();
        EditRegisteredLockActivity edit = AndroidHost.open(EditRegisteredLockActivity.class);
        ((EditText) edit.findViewById(R.id.et_lock_name)).setText("我家");
        AndroidHost.tap(edit, "btn_save");
        // Saving writes to the database right away, and the edit screen finishes itself.
        assertEquals("我家", new LockDal(app).findAll().get(0).getLockName());
        assertTrue(edit.isFinishing());
        // The registered list must refresh in place with exactly one row, so a rename must not add
        // a second entry.
        assertEquals(1, list(locks, R.id.recycler_view).getAdapter().getItemCount());
        assertEquals("我家", row(list(locks, R.id.recycler_view), 0));
        // With the database gone, restore returning 1 and still showing the new name means saving
        // the rename also refreshed the backup file.
        assertTrue(app.deleteDatabase(MySqliteHelper.DBNAME));
        assertEquals(1, FileManager.dbFileOperation(app, "restore"));
        assertEquals("我家", new LockDal(app).findAll().get(0).getLockName());
    }

    @Test
    public void lockListsComeBackAfterAPauseAndIgnoreASecondQuickTap() {
        for (Class<? extends Activity> screen : new Class[]{OpenLockActivity.class, RegisteredLockActivity.class}) {
            // Pausing and resuming before tapping checks that the list is rebuilt on resume and
            // still responds to clicks.
            Activity locks = Robolectric.buildActivity(screen).setup().pause().resume().get();
            AndroidHost.run(100);
            View row = list(locks, R.id.recycler_view).getChildAt(0);
            // Two clicks with no clock advance in between must start the edit screen only once;
            // the second lookup finds nothing.
            row.performClick();
            row.performClick();
            assertNotNull(AndroidHost.nextStarted(EditRegisteredLockActivity.class));
            assertNull(AndroidHost.nextStarted(EditRegisteredLockActivity.class));
        }
    }

    @Test
    public void remoteOpenWithoutTheSessionKeyCloses() {
        // MainActivity is not opened in this test, unlike the derivation test below, and the
        // screen must finish at once with the failure toast.
        RemoteOpenActivity remote = AndroidHost.open(RemoteOpenActivity.class, new android.content.Intent(app, RemoteOpenActivity.class));
        assertTrue(remote.isFinishing());
        assertEquals("远程开启失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteOpenPasswordIsDerivedFromKeyPasswordAndRandom() throws Exception {
        // Opening the keypad first gives MainActivity.getSessionKey() a value for the remote
        // screen and for the expected result below.
        AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        RemoteOpenActivity remote = AndroidHost.open(RemoteOpenActivity.class, new android.content.Intent(app, RemoteOpenActivity.class));
        // The fields are checked in order: the random number before the password, each empty field
        // giving its own toast and producing nothing.
        AndroidHost.tap(remote, "btn_product");
        assertEquals("请输入随机数", ShadowToast.getTextOfLatestToast());
        ((EditText) remote.findViewById(R.id.et_random)).setText("4321");
        AndroidHost.tap(remote, "btn_product");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        ((EditText) remote.findViewById(R.id.et_password)).setText("123456");
        AndroidHost.tap(remote, "btn_product");

        StringBuilder key = new StringBuilder();
        for (byte b : cn.edu.galtanex.peric_lock.activity.MainActivity.getSessionKey()) {
            key.append(String.format("%02x", b));
        }
        StringBuilder digest = new StringBuilder();
        // MD5 input is the session key in lowercase hex, then the password, then the random number
        // written twice, then "0A", the same 0x0A byte given to the lock in setup.
        for (byte b : MessageDigest.getInstance("MD5").digest((key + "123456" + "4321" + "4321" + "0A").getBytes())) {
            digest.append(String.format("%02x", b));
        }
        // Keeping only the decimal digits of the hex digest gives the start of the code; if fewer
        // than six remain, the loop below tops them up.
        String digits = digest.toString().replaceAll("[a-f]", "");
        // Letters are read again from the start of the digest and mapped as (c - 87) % 10, so 'a'
        // becomes 0 and 'f' becomes 5; if the stripped digest has 4 digits and begins "3fa", it
        // gains "5" then "0".
        for (int i = 0; digits.length() < 6; i++) {
            char c = digest.charAt(i);
            digits += c >= 'a' ? String.valueOf((c - 87) % 10) : "";
        }
        // Only the first six digits are kept, followed by the same "0A" suffix used in the hash
        // input.
        assertEquals(digits.substring(0, 6) + "0A", ((TextView) remote.findViewById(R.id.tv_remote_pwd)).getText().toString());
    }

    @Test
    public void lockRecordIsSentBySmsWithAValidNumberOnly() {
        GoLockRecordActivity prompt = Robolectric.setupActivity(GoLockRecordActivity.class);
        AndroidHost.tap(prompt, "btn_record");
        LockRecordActivity form = AndroidHost.open(LockRecordActivity.class);
        ((EditText) form.findViewById(R.id.et_lock_name)).setText("H300");
        ((EditText) form.findViewById(R.id.et_user_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_address)).setText("幸福路1号");
        ((EditText) form.findViewById(R.id.et_phone)).setText("12345678");
        // "12345678" must be rejected before anything is sent, so the shadow SmsManager has no
        // message yet.
        AndroidHost.tap(form, "btn_upload");
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        ((EditText) form.findViewById(R.id.et_phone)).setText("66123456");
        AndroidHost.tap(form, "btn_upload");
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The message body joins the fields with commas in the order lock, user, phone, address,
        // which differs from the order the form is filled in.
        assertEquals("H300,张三,66123456,幸福路1号", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The form stays open after sending.
        assertFalse(form.isFinishing());
    }
}
