/*
 * Tests the background service path. After a lock is registered and the background setting is on,
 * leaving the keypad starts LongRunningService, which listens to the accelerometer. A flick while
 * the phone is locked brings the keypad back, and the keypad stops the service. A second test
 * shows an AlarmReceiver broadcast starting the same service.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.receiver.AlarmReceiver;
import cn.edu.galtanex.peric_lock.service.LongRunningService;
import cn.edu.galtanex.peric_lock.util.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void flickWhileLockedOpensTheKeypadWhichStopsTheService() throws Exception {
        AndroidHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        LockStandIn lock = new LockStandIn("H200Z", "00:11:22:33:44:41", "SN0000000041");
        lock.activated = true;
        lock.powerOn();
        Flows.register(lock, "123456", "123456");
        // The registered lock is put in NORMAL mode and out of range before the keypad opens.
        lock.mode = LockStandIn.Mode.NORMAL;
        lock.powerOff();
        // Turns on the preference this background path is tested under.
        SpUtils.putBoolean(app, "BackGroundSet", true);

        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        // Two back presses leave the keypad, after which the service must be running.
        keypad.onBackPressed();
        keypad.onBackPressed();
        AndroidHost.run(1000);
        assertNotNull(AndroidHost.service(LongRunningService.class));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor event can only be delivered once the service has registered a listener.
        assertTrue(AndroidHost.await(() -> !shadowOf(sensors).getListeners().isEmpty(), 5));
        // Restricted input mode makes the keyguard report the phone as locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        // The lock comes back in range before the flick.
        lock.powerOn();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{8f, 0f, 5f}).build());
        // The flick has started MainActivity; opening it must leave the service stopped.
        AndroidHost.open(MainActivity.class);
        assertNull(AndroidHost.service(LongRunningService.class));
    }

    @Test
    public void alarmReceiverStartsTheService() {
        AndroidHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        // An explicit intent addresses the receiver directly.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        AndroidHost.run(100);
        assertNotNull(AndroidHost.service(LongRunningService.class));
    }
}
