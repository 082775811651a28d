package cn.edu.galtanex.peric_lock.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scans for a lock, connects over GATT, sends the first status query with retries, and returns to
 * MainActivity on timeout, on a dropped link or when the user leaves. Every timer and broadcast
 * callback runs on the main thread.
 */
public class SearchingActivity extends BaseActivity  {
    private static final String TAG = "SearchingActivity";
    // 蓝牙相关
    public static String lockType = "wu";
    public static SearchingActivity instance;
    private View waitingView;
    private int commState;
    private Handler handler = new Handler();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeService bleService;
    private BroadcastReceiver mGattUpdateReceiver;
    // 用于退出该Activity
    private CloseReceiver closeReceiver;
    private BluetoothGattCharacteristic characteristic;
    private int countM = 0;
    private BluetoothFrameData frame;
    // 部分信息
    private byte version[];
    private byte modelNumber[];
    private byte serial[];
    private byte startDate[];
    private byte openState[];
    private byte registerInfo[];
    private byte registerState;
    private byte[] verifyCode;
    private boolean flagL = false;
    private byte[] frame1Y;
    private List<UserInfoModel> list1; // 已经登记的用户
    private List<UserInfoModel> list2;// 登记中的用户
    private List<UserInfoModel> list3;// 未登记的用户
    private List<LogInfoModel> listLog;

    private byte[] defaultKey = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,(byte) 0xFF, (byte) 0xFF, (byte)0xFF, (byte) 0xFF};
    private String macAddress = "";
    private ArrayList<LockModel> locks;
    private byte registerInfoHead[];
    private ServiceConnection serviceConnection;

    private boolean deleteLocalLock = false;
    private boolean remoteOpenEnabled;
    private boolean voiceEnabled;
    private Runnable connectTask;
    private int connectState;
    private Runnable scanWaitTask;
    private boolean scaning;

    private ImageButton ib_back; // 退出手机搜索的ImageButton
    private TextView tv_back; // 退出手机搜索的TextView
    private AnimationDrawable animation; // 动画


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching);

        LogUtil.logDebug(TAG, "onCreate: 当前的线程是：" + Thread.currentThread().getId());
        closeReceiver = new CloseReceiver();
        registerReceiver(closeReceiver, createDestroyFilter());
        bindViews();
        // 初始化
        initLists();
        // 注册广播
        registerGattReceiver();
        // 绑定蓝牙连接服务
        bindBleService();
    }

    //绑定蓝牙服务
    private void bindBleService() {
        // 绑定蓝牙连接服务
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast holds because the binding targets the in-process BluetoothLeService.
                bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();

                // Scanning starts only after the service has initialized. If initialization fails,
                // the activity closes without scanning.
                if (!bleService.initialize()) {
                    LogUtil.logError(TAG, "Unable to initialize Bluetooth");
                    showLongToast("蓝牙初始化失败！");
                    finish();
                } else {
                    startScan();
                }

            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleService = null;
            }
        };

        // 绑定蓝牙服务
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    //注册广播
    private void registerGattReceiver() {
        // 广播接收器
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Moving connectState off -2 stops the pending connection-timeout retries.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    connectState = -3;
                    LogUtil.logVerbose(TAG,"onCreate.mGattUpdateReceiver:  蓝牙设备连接成功！");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // 断开连接状态
                    connectState = -5;
                    // A disconnect while commState is 5, 9 or -4 is treated as expected:
                    // connectState becomes -5, but the activity stays open and nothing is released
                    // here.
                    if ((commState == 5)
                            || (commState == 9)
                            || (commState == -4)) {
                        return;
                    }
                    LogUtil.logDebug(TAG, "onReceive: 发生中断  commState ==" + commState);
                    // Before this activity tears down, a dropped link tells whichever flow
                    // activity was in progress: SetPasswordActivity for commState 6,
                    // ActivateActivity for commState 2.
                    if (commState == 6) {
                        SetPasswordActivity instance = SetPasswordActivity.instance;
                        if (instance != null) {
                            instance.exitFlow();
                        }
                    } else if (commState == 2) {
                        ActivateActivity instance = ActivateActivity.instance;
                        if (instance != null) {
                            LogUtil.logDebug(TAG, "onReceive: 关闭自动激活页面");
                            instance.onConnectionBreak();
                        }
                    }
                    releaseResources();
                    showLongToast("蓝牙中断，请重新连接");
                    Intent intents = new Intent(SearchingActivity.this, MainActivity.class);
                    startActivity(intents);
                    finish();


                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    LogUtil.logDebug(TAG, "onCreate.mGattUpdateReceiver:  发现蓝牙服务！");
                    // 发现服务后发送首个指令
                    displayGattServices(bleService.getSupportedGattServices());
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    // 处理门锁返回的数据
                    Bundle bundle = intent.getExtras();
                    byte[] data = bundle.getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                    displayData(data);
                } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS".equals(action)) {
                    LogUtil.logVerbose(TAG, "onCreate.mGattUpdateReceiver:  发送数据成功");
                } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL".equals(action)) {
                    LogUtil.logVerbose(TAG, "onCreate.mGattUpdateReceiver:  发送数据失败");
                }
            }
        };
        registerReceiver(mGattUpdateReceiver, createGattFilter());
    }

    //初始化用户信息列表
    private void initLists() {
        list1 = new ArrayList<>();
        list2 = new ArrayList<>();
        list3 = new ArrayList<>();
        listLog = new ArrayList<>();
        locks = new LockDal(this).findAll();
        // Static handle to the most recently created instance; each onCreate overwrites it.
        instance = this;
    }

    //绑定操作视图
    private void bindViews() {
        waitingView = findViewById(R.id.view_waiting);
        // 启动动画
        animation = (AnimationDrawable) waitingView.getBackground();
        animation.start();

        // 返回键
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                animation.stop();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                // Set commState to -4 before releaseResources, because the disconnect broadcast
                // that teardown may cause returns early on -4 and does not open MainActivity a
                // second time.
                commState = -4;
                connectState = -4;
                releaseResources();
                finish();
            }
        });
        // tv_back
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                animation.stop();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                commState = -4;
                connectState = -4;
                releaseResources();
                finish();
            }
        });
    }

    public List<UserInfoModel> getUsers() {
        return list1;
    }

    public List<UserInfoModel> getNewUsers() {
        return list3;
    }

    public List<UserInfoModel> getPendingUsers() {
        return list2;
    }

    public List<LogInfoModel> getLogs() {
        // Sorts the shared list in place, newest first. The order is the string order of date
        // concatenated with time, so it is chronological only when both use fixed-width,
        // zero-padded formats.
        Collections.sort(listLog, Collections.reverseOrder(new LogTimeComparator()));
        return listLog;
    }
// ########################################################################################## //
// ######################################## 蓝牙扫描 ######################################### //
// ########################################################################################## //

    //开始扫描
    private void startScan() {
        // 初始化蓝牙开始扫描附近的蓝牙设备
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // connectState values: -1 scanning, -2 connecting, -3 connected, -4 left by the user, -5
        // disconnected. The 10 s scan timeout below only acts while the state is still -1.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // 等待连接
        connectState = -1;
        // 开始扫描
        scanLeDevice(true);
        // 扫描超时处理
        scanWaitTask = new Runnable() {
            @Override
            public void run() {
                if (connectState == -1) {
                    finishWithMessage("未搜索到设置状态下\n的智能门锁，请重试");
                }
            }
        };
        // The timeout is 10 s. Once a device matches, connectState leaves -1 and this task does
        // nothing.
        handler.postDelayed(scanWaitTask, 10000);
    }

    //开始或停止扫描
    private void scanLeDevice(boolean on) {
        if (on) {
            scaning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scaning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 当扫描到新设备
            if (device != null && device.getName() != null
                    && device.getName().startsWith("SE")) {
                // 根据设备名前缀识别门锁类型
                if (device.getName().startsWith("SEL1")) {
                    lockType = "H200";
                } else if (device.getName().startsWith("SEL2")) {
                    lockType = "H200s";
                } else if (device.getName().startsWith("SES")) {
                    lockType = "H300";
                } else if (device.getName().startsWith("SEZ1")) {
                    lockType = "H400";
                } else if (device.getName().startsWith("SEZ2")) {
                    lockType = "H200Z";
                } else if (device.getName().startsWith("SEZ3")) {
                    lockType = "H300Z";
                }
                LogUtil.logDebug(TAG, "onLeScan: 扫描到门锁的类型： " + lockType);
                // Scan results may arrive off the main thread. The connect, the state change and
                // the timers run on the UI thread so they share the main-thread Handler with the
                // other timers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebug(TAG, "LeScanCallback run: 进行连接时的UI线程是：  " + Thread.currentThread().getId());
                        scanLeDevice(false);
                        connectState = -2;
                        // 开始连接蓝牙
                        bleService.connect(device.getAddress());
                        // 连接超时处理
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connectState == -2) {
                                    LogUtil.logInfo(TAG, "init_ble:  连接超时，再次尝试连接");
                                    if (bleService != null) {
                                        bleService.connect(device.getAddress());
                                    }
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (connectState == -2) {
                                                finishWithMessage("连接超时，请重试");
                                            }
                                        }
                                    }, 3000);
                                }
                            }

                        }, 2000);
                    }
                });
            }
            LogUtil.logVerbose(TAG, "init_ble:  Address:" + device.getAddress());
            LogUtil.logVerbose(TAG, "init_ble:  Name:" + device.getName());
            LogUtil.logVerbose(TAG, "init_ble:  rssi:" + rssi);
        }
    };

    //退出广播
    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            releaseResources();
            finish();
        }

    }

    private IntentFilter createDestroyFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.destroy");
        return filter;
    }

    private IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        filter.addAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS");
        filter.addAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL");
        return filter;
    }
// ########################################################################################## //
// ####################################### 服务中的方法    ###################################### //
// ########################################################################################## //

    //根据扫描到的门锁的类型发送第一个指令
    private void displayGattServices(List<BluetoothGattService> bluetoothGattServiceList) {
        LogUtil.logDebug(TAG, "displayGattServices: 进入了发送第一个数据的情况： bluetoothGattServiceList：  " + bluetoothGattServiceList);
        // A null or empty service list ends the search, because no command can be sent.
        if (bluetoothGattServiceList == null || bluetoothGattServiceList.size() == 0) {
            finishWithMessage("蓝牙服务获取失败，请重试");
            return;
        }
        for (BluetoothGattService gattService : bluetoothGattServiceList) {
            LogUtil.logVerbose(TAG, "displayGattServices:  Service uuid:" + gattService.getUuid().toString());
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic: characteristics) {
                LogUtil.logDebug(TAG, "characteristics:  characteristics uuid:" + gattCharacteristic.getUuid().toString());
                // Only the characteristic with this UUID is used for both notifications and
                // writes. It is stored in the characteristic field that every send method writes
                // through.
                if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    // The 10-byte query is sent only when lockType is exactly "BLE". Every other
                    // type, including all the scan-name types above, gets the 18-byte frame that
                    // carries the session key.
                    if ("BLE".equals(lockType)) {  // BLE连接的门锁
                        LogUtil.logDebug(TAG, "displayGattServices:  BLE请求");
                        bleService.setCharacteristicNotification(gattCharacteristic, true);
                        characteristic = gattCharacteristic;

                        // Bytes 2-3 hold the total frame length: 0x000A is 10, matching this
                        // array. Byte 5 gets a fresh sequence number and byte 8 the checksum.
                        byte[] hands = {0x3A, 0x51, 0x00, 0x0A, 0x20, 0, 0x53, 0x00, 0, 0x0D};
                        hands[5] = BluetoothLeService.nextSequenceNumber();
                        // The checksum starts at 0xFF (0xff ^ 0) and XORs bytes 4..7. With
                        // sequence number 0x01: 0xFF^0x20=0xDF, ^0x01=0xDE, ^0x53=0x8D,
                        // ^0x00=0x8D.
                        byte valid_check = (byte) (0xff ^ 0);
                        for (int i = 4; i < 8; i++)
                            valid_check ^= hands[i];
                        hands[8] = valid_check;
                        // The frame is kept final so the delayed retry resends the same bytes,
                        // with the same sequence number, rather than building a new frame.
                        final byte[] temp3 = hands;
                        LogUtil.logDebug(TAG, "displayGattServices:  手机发送门锁状态查询请求！");
                        sendCommand(temp3);
                        LogUtil.logDebug(TAG, "displayGattServices:  发送数据=" + Arrays.toString(temp3));
                        // commState is set to 1 after the query is sent. The retry chain only acts
                        // while it is still 1: resend once after 2 s, then give up after 2 s more,
                        // about 4 s in total. Any other value by then silences both timers.
                        commState = 1;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (commState == 1) {
                                    // 未收到回应，重发
                                    LogUtil.logVerbose(TAG, "displayGattServices:  未收到回应，重新发送状态查询请求！");
                                    sendCommand(temp3);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (commState == 1) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    } else { // 非BLE连接的情况

                        bleService.setCharacteristicNotification(gattCharacteristic, true);
                        characteristic = gattCharacteristic;
                        byte[] hands = new byte[18];
                        // The key must be exactly 8 bytes, because the copy below places it in
                        // bytes 8..15.
                        byte[] mac = MainActivity.getSessionKey();
                        if ((mac == null) || (mac.length != 8)) {
                            finishWithMessage("无法注册门锁，标识读取失败");
                        }

                        hands[0] = 0x3A;
                        hands[1] = 0x51;
                        hands[2] = 0x00;
                        // 0x12 is 18, the length of this frame, which is 8 bytes longer than the
                        // other branch because it carries the key.
                        hands[3] = 0x12;
                        hands[4] = 0x21;
                        hands[5] = BluetoothLeService.nextSequenceNumber();
                        hands[6] = 0x53;
                        hands[7] = 0x00;
                        System.arraycopy(mac, 0, hands, 8, 8);
                        hands[16] = 0;
                        hands[17] = 0xD;
                        // This checksum covers bytes 4..15, so the 8 key bytes are included. Byte
                        // 16 is excluded from the loop, so its earlier 0 only holds the slot until
                        // it is overwritten.
                        byte valid_check = (byte) 0xff;
                        for (int i = 4; i < 16; i++)
                            valid_check ^= hands[i];
                        hands[16] = valid_check;
                        final byte[] temp3 = hands;
                        LogUtil.logDebug(TAG, "displayGattServices:  手机向改非BLE门锁状态查询请求！");
                        sendCommand(temp3);
                        LogUtil.logDebug(TAG, "displayGattServices:  发送数据=" + Arrays.toString(temp3));
                        commState = 1;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (commState == 1) {
                                    // 未收到回应，重发
                                    LogUtil.logVerbose(TAG, "displayGattServices:  未收到回应，重新发送状态查询请求！");
                                    sendCommand(temp3);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (commState == 1) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    }
                }
            }

        }
    }


    /**
     * Waits 200 ms on the calling thread before writing. On a failed write it retries once after
     * 20 ms and ignores the result of the retry. The value is set again in the retry because the
     * characteristic is shared with other sends.
     */
    private void sendCommand(final byte[] data) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        characteristic.setValue(data);
        if (!bleService.writeCharacteristic(characteristic)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(data);
                    bleService.writeCharacteristic(characteristic);
                }
            }, 20);
        }
    }

    /**
     * Writes frames[0] and then frames[1] about 20 ms apart, so the array must hold at least two
     * frames, and any beyond two are not sent. Each write gets one 20 ms retry, and a second
     * failure ends the activity. The sleeps block the calling thread.
     */
    private void sendFrames(final byte[][] frames) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        characteristic.setValue(frames[0]);
        if (bleService.writeCharacteristic(characteristic)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            characteristic.setValue(frames[1]);
            if (!bleService.writeCharacteristic(characteristic)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        characteristic.setValue(frames[1]);
                        if (!bleService.writeCharacteristic(characteristic)) {
                            finishWithMessage("通信失败，请重试");
                        }
                    }
                }, 20);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(frames[0]);
                    if (bleService.writeCharacteristic(characteristic)) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        characteristic.setValue(frames[1]);
                        if (!bleService.writeCharacteristic(characteristic)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    characteristic.setValue(frames[1]);
                                    if (!bleService.writeCharacteristic(characteristic)) {
                                        finishWithMessage("通信失败，请重试");
                                    }
                                }
                            }, 20);
                        }
                    } else {
                        finishWithMessage("通信失败，请重试");
                    }
                }
            }, 20);
        }
    }

    /**
     * Sends a 5-byte command whose second byte, 0x05, equals its length, with no delay before the
     * write. A failed write is retried once after 20 ms, and that result is not checked.
     */
    private void sendInitCommand(byte type, byte oper) {
        final byte[] data = {0x4B, 0x05, 0x30, type, oper};
        characteristic.setValue(data);
        if (bleService.writeCharacteristic(characteristic)) {
            LogUtil.logVerbose(TAG, "反馈 发送操作初始化成功！");
        } else {
            LogUtil.logVerbose(TAG, "反馈发送操作初始化失败！20ms后重试");
            handler.postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    characteristic.setValue(data);
                    bleService.writeCharacteristic(characteristic);
                }
            }, 20);
        }
    }

    /**
     * Reassembles one frame from successive notifications. frame holds the partial frame between
     * calls. A chunk that fails validation discards both itself and any partial frame. A null
     * chunk is only logged and leaves the partial frame intact.
     */
    private void displayData(byte[] data) {
        LogUtil.logDebug(TAG, "displayData:  frame:   " + frame);
        if (data != null) {
            if (frame == null) {
                LogUtil.logVerbose(TAG, "displayData:  frame == nulldata:" + Arrays.toString(data));
                try {
                    frame = new BluetoothFrameData(data);
                    if (frame.isComplete()) {
                        BluetoothFrameData frameData = frame;
                        // frame is cleared before dispatching, so the next notification starts a
                        // new frame even if dispatchFrame sends another command that is answered
                        // at once.
                        frame = null;
                        dispatchFrame(frameData);
                    }
                } catch (BluetoothFrameData.FrameDataInvalidException e) {
                    e.printStackTrace();
                    frame = null;
                }
            } else {
                LogUtil.logVerbose(TAG, "displayData:  frame ！= nulldata:" + Arrays.toString(data));
                try {
                    boolean isComplete = frame.appendData(data);
                    LogUtil.logDebug(TAG, "displayData:  isComplete:  " + isComplete);
                    if (isComplete) {
                        BluetoothFrameData frameData = frame;
                        frame = null;
                        dispatchFrame(frameData);
                    }
                } catch (BluetoothFrameData.FrameDataInvalidException e) {
                    e.printStackTrace();
                    frame = null;
                }
            }
        } else {
            LogUtil.logError(TAG, "displayData:  传过来的data数据为NUll");
        }
    }

    /**
     * Orders LogInfoModel objects by date and then time as concatenated strings. It is used
     * reversed in getLogs.
     */
    static class LogTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            LogInfoModel logInfo1 = (LogInfoModel) lhs;
            LogInfoModel logInfo2 = (LogInfoModel) rhs;
            return (logInfo1.getDate() + logInfo1.getTime()).compareTo(logInfo2.getDate() + logInfo2.getTime());
        }

    }
}
