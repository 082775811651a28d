/*
 * Robolectric tests of the first launch. With no lock registered, the launcher screen hands over
 * to the registration prompt. Choosing not now returns to a keypad whose digits and settings are
 * disabled, and the search screen starts a BLE scan. AndroidHost.prepare runs before each test and
 * supplies the Application whose launch intent starts the app.
 */
package cn.edu.galtanex.peric_lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.edu.galtanex.peric_lock.activity.MainActivity;
import cn.edu.galtanex.peric_lock.activity.NoRegisterActivity;
import cn.edu.galtanex.peric_lock.activity.SearchingActivity;
import cn.edu.galtanex.peric_lock.host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = AndroidHost.prepare();
    }

    @Test
    public void launcherWithNoLockOpensNoRegisterAndNotNowDisablesKeypad() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = AndroidHost.nextStarted(NoRegisterActivity.class);
        assertNotNull(next);
        // The launcher MainActivity has to be finishing once it has started the prompt.
        assertTrue(main.isFinishing());

        NoRegisterActivity prompt = Robolectric.buildActivity(NoRegisterActivity.class, next).setup().get();
        prompt.findViewById(R.id.btn_no_register).performClick();
        Intent back = AndroidHost.nextStarted(MainActivity.class);
        // The return to the keypad is marked by the CANCEL_REGISTER action.
        assertEquals("CANCEL_REGISTER", back.getAction());

        MainActivity keypad = AndroidHost.open(MainActivity.class, back);
        assertFalse(keypad.findViewById(R.id.btn_one).isEnabled());
        // Tapping a disabled digit must not fill the first password slot, so its background stays
        // the unselected drawable.
        AndroidHost.tap(keypad, "btn_one");
        assertEquals(R.drawable.password_unselected,
                shadowOf(keypad.findViewById(R.id.password1).getBackground()).getCreatedFromResId());
        // With no lock, settings stay disabled while search stays enabled as the way to register.
        assertFalse(keypad.findViewById(R.id.btn_setting).isEnabled());
        assertTrue(keypad.findViewById(R.id.btn_search).isEnabled());
    }

    @Test
    public void searchingScans() {
        SearchingActivity searching = Robolectric.buildActivity(SearchingActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup before the scan callbacks are
        // counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Exactly one LE scan callback has to be registered with the default adapter, and the
        // screen has to stay open.
        assertEquals(1, shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertFalse(searching.isFinishing());
    }
}
