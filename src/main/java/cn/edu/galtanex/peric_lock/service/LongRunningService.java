/*
 * Watches the accelerometer in the background and, after a jolt followed by a held pose while the
 * screen is locked, scans for Bluetooth LE locks saved through LockDal, opening MainActivity when
 * one is found. onCreate loads the saved locks. Unless MainActivity is already in front, it takes
 * a partial wake lock and registers for sensor events from a worker thread. onSensorChanged
 * filters readings and schedules a pose check on the handler, and that check may start a scan.
 * stopScanTask ends the scan after 10 seconds unless a match ends it first. onDestroy stops the
 * scan and cancels the timer, the listener and the wake lock.
 */
package cn.edu.galtanex.peric_lock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.edu.galtanex.peric_lock.activity.MainActivity;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LongRunningService extends Service implements SensorEventListener {
    /**
     * Partial wake lock taken on onCreate's worker thread and released in onDestroy; it keeps the
     * CPU running for sensor events while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;// 电源管理
    private PowerManager powerManager;
    /**
     * Set and cleared only by scanLeDevice, and read only for logging.
     */
    private boolean scanning;// 是否扫描蓝牙的标志
    /**
     * Snapshot of the saved locks loaded once in onCreate; locks added later are not seen until
     * the service is created again.
     */
    private ArrayList<LockModel> lockModels;
    /**
     * Created along with the service on the main thread; it runs both the delayed pose check and
     * stopScanTask.
     */
    private Handler handler = new Handler();
    /**
     * Refreshed from KeyguardManager before each scan decision and at each match.
     */
    private boolean inKeyguardMode;// 是否处于键盘锁定模式

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        lockModels = new LockDal(this).findAll();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Only the top task is inspected. If it is this package's MainActivity, motion
            // watching is skipped; any exception leaves mainActivityFlag false, so watching
            // starts.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am
                    .getRunningTasks(1);
            ActivityManager.RunningTaskInfo task = tasks
                    .get(0);
            LogUtil.logDebug(TAG, "task：   " + am);
            LogUtil.logDebug(TAG, "task.topActivity.getPackageName():  "
                    + task.topActivity.getPackageName());
            LogUtil.logDebug(TAG, "task.topActivity.getClassName():   "
                    + task.topActivity.getClassName());
            if (task != null) {
                //是否是最新的界面
                mainActivityFlag = (TextUtils.equals(task.topActivity.getPackageName(), "cn.edu.galtanex.peric_lock") && TextUtils
                        .equals(task.topActivity.getClassName(),
                                "cn.edu.galtanex.peric_lock.activity.MainActivity"));
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "获取活动出错");
        }
        LogUtil.logVerbose(TAG, "mainActivityFlag:  " + mainActivityFlag);
        if (!mainActivityFlag) {
            // Wake lock and sensor setup run off the main thread; the service keeps no reference
            // to this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "SimpleTimer");
                    wakeLock.acquire();
                    initSensors();
                }
            }).start();

        }
        // Announces each creation of the service to any receiver of this action.
        Intent in = new Intent(
                "cn.edu.galtanex.peric_lock.service.LongRunningService.servicestart");
        sendBroadcast(in);
        super.onCreate();
    }

    private static final String TAG = "LongRunningService";

    /**
     * Stores the manager and accelerometer that setSensorListening and onDestroy use later, then
     * starts listening with this service as the listener.
     */
    protected void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        setSensorListening(true);
        LogUtil.logVerbose(TAG, "当前线程=" + Thread.currentThread().getId());
    }

    /**
     * 是否打开或关闭传感器监听
     */
    private void setSensorListening(boolean on) {
        if (on) {
            // SENSOR_DELAY_UI asks for a moderate delivery rate rather than the fastest one.
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public void onSensorChanged(SensorEvent event) {
        // Worked example with alpha 0.1 and the filters starting at zero: a steady z reading of
        // 9.8 gives lowPassZ 0.98 and highPassZ 8.82, and the next gives lowPassZ 1.862 and
        // highPassZ 7.938. The high-pass part decays toward zero while the device stays still.
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];
        // Isolate the force of gravity with the low-pass filter.
        lowPassX = alpha * accelX + (1 - alpha) * lowPassX;
        lowPassY = alpha * accelY + (1 - alpha) * lowPassY;
        lowPassZ = alpha * accelZ + (1 - alpha) * lowPassZ;

        // Remove the gravity contribution with the high-pass filter.
        highPassX = accelX - lowPassX;
        highPassY = accelY - lowPassY;
        highPassZ = accelZ - lowPassZ;
        LogUtil.logVerbose(TAG, "----------------------");
        LogUtil.logVerbose(TAG, "x=" + accelX + ",y=" + accelY + ",z=" + accelZ);
        LogUtil.logVerbose(TAG, "lowX=" + lowPassX + ",lowY=" + lowPassY + ",lowZ=" + lowPassZ);
        LogUtil.logVerbose(TAG, "highX=" + highPassX + ",highY=" + highPassY + ",highZ=" + highPassZ);
        LogUtil.logVerbose(TAG, "----------------------");
        try {
            // A jolt counts only when both the z and x changes exceed their thresholds; for
            // example, highPassZ 3.5 with highPassX 2.5 passes, but highPassX 1.5 does not.
            if (Math.abs(highPassZ) > 3 && Math.abs(highPassX) > 2) {
                // The pose is checked 100 ms later against the latest raw readings at that moment,
                // not the ones that triggered it; each qualifying event posts its own check.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Raw x above 6 with small y and z means gravity lies mostly along the
                        // device's x axis, so the device is being held on its side.
                        if (Math.abs(accelX) > 6 && Math.abs(accelY) < 2
                                && Math.abs(accelZ) < 6) {
                            // Drops any pending stopScanTask before deciding whether to scan
                            // again.
                            cancelStopScan();

                            KeyguardManager mKeyguardManager = (KeyguardManager) getApplication()
                                    .getSystemService(KEYGUARD_SERVICE);
                            inKeyguardMode = mKeyguardManager
                                    .inKeyguardRestrictedInputMode();
                            LogUtil.logDebug(TAG, "flag=" + inKeyguardMode);
                            LogUtil.logDebug(TAG, "mScanning=" + scanning);
                            // Scans only while the keyguard restricts input, that is, while the
                            // screen is locked.
                            if (inKeyguardMode) {
                                LogUtil.logDebug(TAG, "蓝牙搜索代码！");
                                startScan();
                            }
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private float accelX, accelY, accelZ; // 加速度
    private float lowPassX, lowPassY, lowPassZ; // 重力
    private float highPassX, highPassY, highPassZ; // 除重力加速度
    /**
     * Weight of each new reading in the low-pass filter; smaller values make the gravity estimate
     * follow changes more slowly.
     */
    float alpha = 0.1f;

    /**
     * 开始蓝牙扫描
     */
    protected void startScan() {
        // enable() only requests that the radio turn on and returns before it is on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        // A failed init only shows a toast; scanning is still attempted.
        if (!initBluetooth()) {
            Toast.makeText(context, "蓝牙初始化失败", Toast.LENGTH_SHORT).show();
        }
        scanLeDevice(true);
        // The new stop task replaces the field, so cancelStopScan and the match handler remove
        // this one before it runs.
        stopScanTask = new Runnable() {
            public void run() {
                scanLeDevice(false);
                LogUtil.logDebug(TAG, "蓝牙停止搜索设备！"
                        + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        };
        // Each scan lasts at most 10000 ms (10 seconds) unless a matching lock ends it sooner.
        handler.postDelayed(stopScanTask, 10000);
    }

    /**
     * 是否包含蓝牙锁——地址
     */
    protected boolean containsDevice(String address) {
        // Linear search through the saved locks by exact MAC string; an empty list always gives
        // false.
        boolean flag = false;
        for (LockModel md : lockModels) {
            if (md.getMac().equals(address)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // 初始化蓝牙
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    public boolean initBluetooth() {
        boolean flag = true;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.logError(TAG, "蓝牙初始化失败，无法获取BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.logError(TAG, "蓝牙初始化失败，无法获取BluetoothAdapter.");
            flag = false;
        }
        return flag;
    }

    /**
     * 取消延迟线程
     */
    private void cancelStopScan() {
        if (stopScanTask != null) {
            handler.removeCallbacks(stopScanTask);
            stopScanTask = null;
        }
    }

    /**
     * 扫描蓝牙设备的回调
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogUtil.logDebug(TAG, "device=" + device + ",rssi=" + rssi
                    + ",device.getname=" + device.getName());
            LogUtil.logDebug(TAG, "device.getAddress=" + device.getAddress());
            // Advertisements without a name are ignored, because the name prefix is part of the
            // match.
            if (device.getName() != null) {
                LogUtil.logInfo(TAG, "containsDevice(device.getAddress()):"
                        + containsDevice(device.getAddress()));
                LogUtil.logInfo(TAG, "device.getName().startsWith(LO):"
                        + device.getName().startsWith("LO"));
                LogUtil.logInfo(TAG, "Math.abs(rssi):" + Math.abs(rssi));
                // Both the LO name prefix and a saved address are required; rssi is logged but
                // plays no part in the decision.
                if (device.getName().startsWith("LO")
                        && containsDevice(device.getAddress())) {
                    LogUtil.logError(TAG, "符合条件的"
                            + "containsDevice(device.getAddress()):"
                            + containsDevice(device.getAddress()));
                    // Stops the scan and its timer first, so no further callbacks and no stop task
                    // follow the match.
                    scanLeDevice(false);
                    cancelStopScan();

                    KeyguardManager mKeyguardManager = (KeyguardManager) getApplication()
                            .getSystemService(KEYGUARD_SERVICE);
                    inKeyguardMode = mKeyguardManager
                            .inKeyguardRestrictedInputMode();
                    LogUtil.logDebug(TAG, "flag=" + inKeyguardMode);

                    // Opens MainActivity only while the screen is still locked;
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    if (inKeyguardMode == true) {
                        scanLeDevice(false);
                        Intent i = new Intent(LongRunningService.this,
                                MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        }
    };

    /**
     * True when MainActivity was in front at creation; in that case no wake lock or sensor
     * listener is set up.
     */
    private boolean mainActivityFlag = false;

    /**
     * 开始蓝牙扫描设备
     */
    @SuppressLint("NewApi")
    private void scanLeDevice(boolean enable) {
        LogUtil.logInfo(TAG, "调用蓝牙扫描一次");
        LogUtil.logInfo(TAG, "mScanning:  " + scanning);
        // Every scan starts and stops with the same leScanCallback, so a stop here ends whichever
        // scan startScan began.
        if (enable) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override

    public void onDestroy() {
        // The null checks cover the case where MainActivity was in front and no sensor listener or
        // wake lock was set up; nulling the fields makes a repeated call skip them.
        LogUtil.logInfo(TAG, "停止监听程序运行");
        scanLeDevice(false);
        cancelStopScan();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }

    /**
     * Pending delayed stop for the current scan; null when none is scheduled.
     */
    private Runnable stopScanTask;

    /**
     * The service itself, used as the context for the toast in startScan.
     */
    private Context context = this;
}
