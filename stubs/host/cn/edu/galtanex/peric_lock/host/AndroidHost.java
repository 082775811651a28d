// Stand-in for the parts of the Android host that Robolectric leaves to the caller: the
// permissions a user grants, Bluetooth, SMS and an accelerometer on the device, the bound service handed
// to bindService, started services created and stopped, started screens opened, finished ones
// destroyed and singleTask screens brought back, the way Android does each.
package cn.edu.galtanex.peric_lock.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import cn.edu.galtanex.peric_lock.activity.MainActivity;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.util.SpUtils;

public final class AndroidHost {
    private static final List<Intent> PENDING = new ArrayList<>();
    private static final List<ActivityController<?>> STACK = new ArrayList<>();
    private static final Map<String, ServiceController<?>> SERVICES = new LinkedHashMap<>();

    private AndroidHost() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        PENDING.clear();
        STACK.clear();
        SERVICES.clear();
        // Each test is a fresh install in a fresh process: the app's per-process caches start empty.
        ReflectionHelpers.setStaticField(SpUtils.class, "prefs", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "sessionKey", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        addSmsService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Here the service is created in prepare, whether or not anything binds, and every bind
        // for this intent gets the same binder. On Android, a bound service is created only when
        // it is bound. The service is also left out of SERVICES, so service() and the
        // running-services list show it only if it was started as well.
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        return app;
    }

    /**
     * The phone's SMS service, which SmsManager asks for the subscription to send on; the messages
     * themselves are recorded by Robolectric's SmsManager.
     */
    @SuppressWarnings("unchecked")
    private static void addSmsService() {
        try {
            Class<? extends IInterface> type = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
            Binder binder = new Binder();
            // Every ISms call here returns 1 for an int, false for a boolean, the shared binder
            // for an IBinder and null otherwise; the phone's real service does the work the call
            // asks for.
            IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> method.getReturnType() == IBinder.class ? binder
                            : method.getReturnType() == int.class ? 1
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
            ShadowServiceManager.addBinderService("isms", type, service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for the given time, as the device's clock would. */
    public static void run(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
            closeFinished();
        }
    }

    /**
     * Runs the main looper while real time passes, for work on other threads such as a network
     * call, until the condition holds (true) or the seconds run out (false).
     */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            run(10);
        }
        return condition.getAsBoolean();
    }

    /** Every text the screen shows now, in its own window and in the dialogs over it. */
    public static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Every text shown in the view and the views inside it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the button with the given text in the dialog showing now. */
    public static void tapInDialog(String text) {
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        run(100);
    }

    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates the services the app started and destroys those it stopped, as Android does. */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!SERVICES.containsKey(name)) {
                try {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    SERVICES.put(name, Robolectric.buildService(type, intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Every start is delivered with flags 0 and start id 1. Android gives each new start
            // of a running service a higher start id.
            SERVICES.get(name).withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> stopped = SERVICES.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : SERVICES.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The service of the given class if it is running. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = SERVICES.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Destroys screens that finished, and brings back the one below, as Android does. */
    private static void closeFinished() {
        runServices();
        boolean topClosed = false;
        for (int i = STACK.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = STACK.get(i);
            if (controller.get().isFinishing()) {
                if (i == STACK.size() - 1) {
                    controller.pause();
                    topClosed = true;
                }
                controller.stop().destroy();
                STACK.remove(i);
            }
        }
        if (topClosed && !STACK.isEmpty()) {
            STACK.get(STACK.size() - 1).restart().resume();
        }
    }

    /** The intent the launcher sends. */
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Opens the screen of the given class as soon as the app starts it, letting the clock run in
     * small steps for up to 15 s until it does, as Android opens a started screen at once.
     */
    public static <T extends Activity> T open(Class<T> activity) {
        for (int waited = 0; waited <= 15000; waited += 10) {
            Intent intent = nextStarted(activity);
            if (intent != null) {
                return open(activity, intent);
            }
            run(10);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // A singleTask screen already running comes back with its data; the screens above it close.
        if (launchMode(activity) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < STACK.size(); i++) {
                if (STACK.get(i).get().getClass() == activity && !STACK.get(i).get().isFinishing()) {
                    for (int j = i + 1; j < STACK.size(); j++) {
                        STACK.get(j).get().finish();
                    }
                    ActivityController<T> running = (ActivityController<T>) STACK.get(i);
                    running.newIntent(intent);
                    run(100);
                    return running.get();
                }
            }
        }
        if (!STACK.isEmpty() && !STACK.get(STACK.size() - 1).get().isFinishing()) {
            STACK.get(STACK.size() - 1).pause().stop();
        }
        // A screen that finishes in onCreate is destroyed at once, without being started.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            run(100);
            return controller.get();
        }
        controller.start().postCreate(null).resume().visible();
        STACK.add(controller);
        run(100);
        return controller.get();
    }

    private static int launchMode(Class<?> activity) {
        try {
            Application app = RuntimeEnvironment.getApplication();
            return app.getPackageManager().getActivityInfo(new ComponentName(app, activity), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    public static void deliverResult(Activity parent, Activity child) {
        // A result reaches the parent only when the test calls this, whereas Android delivers it
        // on its own when the child finishes.
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        run(100);
    }

    /** Taps each view, by id name, on the given screen; a disabled or hidden view takes no tap, as on a device. */
    public static void tap(Activity screen, String... ids) {
        for (String id : ids) {
            View view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
            if (view.isEnabled() && view.isShown()) {
                view.performClick();
            }
            run(50);
        }
    }

    /** Moves the screens the app has started since the last look into PENDING. */
    private static void drainStarted() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            PENDING.add(intent);
        }
    }

    /** The class of the oldest screen the app started that is not open yet, or null. */
    public static Class<? extends Activity> pendingScreen() throws ClassNotFoundException {
        drainStarted();
        for (Intent started : PENDING) {
            if (started.getComponent() != null) {
                return Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            }
        }
        return null;
    }

    /** The oldest started activity intent whose target is the given class, taken from those pending. */
    public static Intent nextStarted(Class<?> activity) {
        drainStarted();
        for (Intent started : PENDING) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(activity.getName())) {
                PENDING.remove(started);
                return started;
            }
        }
        return null;
    }
}
