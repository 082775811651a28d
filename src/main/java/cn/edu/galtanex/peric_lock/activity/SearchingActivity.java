/*
 * Scans for a nearby lock whose Bluetooth name starts with "SE", connects to it through
 * BluetoothLeService, and then runs one integer state machine that either registers this phone as
 * a key or downloads the lock's key lists and unlock logs for the management screens. GATT
 * broadcasts and Handler timers run on the main thread, and scan results are moved there with
 * runOnUiThread. displayData rebuilds notification chunks into BluetoothFrameData, and
 * dispatchFrame drops acknowledgements and passes the rest to the handler chosen by lockType,
 * which acts only on frames that fit the current state. Outgoing requests are byte arrays closed
 * by an XOR checksum and a 0x0D trailer; most arm a timer that resends once and then calls
 * finishWithMessage if state has not moved. Other screens reach this one through the static
 * instance field to read the parsed lists or to send key edits, deletions and switch changes, and
 * releaseResources must run before the screen goes away.
 */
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.DeviceInfoUtil;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.view.ToastBuilder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchingActivity extends BaseActivity  {
    private static final String TAG = "SearchingActivity";
    // 蓝牙相关
    public static String lockType = "wu";
    /**
     * Published in initLists and set back to null in releaseResources, so it is non-null only from
     * creation until teardown begins. Because it is public and static, code outside this class can
     * use it to call getUsers, getLogs, updateKey, deleteKey or updateVoiceAndRemoteOpenState
     * while this screen still holds the Bluetooth link beneath the management screens.
     */
    public static SearchingActivity instance;
    private View waitingView;
    /**
     * The protocol step now awaited. Each frame handler acts only on frames whose branch matches
     * this value, and every retry and timeout Runnable reads it again when it fires, so assigning
     * a new value silences the timers armed for earlier steps. Values used: 1 status query sent, 2
     * and 3 status reply parsed, 4 key request sent, 29 security code shown, 6 password screen
     * open, 7 and 8 password sent, 9 key stored, 10–16 with 0, 24, 41 and 42 the download chain,
     * 18–23 key edits and deletions, 211–214 activation, 5 and -4 exits.
     */
    private int state;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted
     * through it also runs on the main thread, interleaved with broadcasts and UI events rather
     * than in parallel with them; the state checks inside the timers therefore never race with the
     * frame handlers.
     */
    private Handler handler = new Handler();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Assigned in onServiceConnected and set to null on service disconnect and in
     * releaseResources. The frame handlers and send helpers call it directly, so every path that
     * sends or reads the device address assumes the binding is still in place at that moment.
     */
    private BluetoothLeService bleService;
    /**
     * Kept so releaseResources can unregister exactly the receiver that registerGattReceiver
     * installed; the field is nulled afterwards so a second release does nothing.
     */
    private BroadcastReceiver gattReceiver;
    // 用于退出该Activity
    private CloseReceiver closeReceiver;
    /**
     * The characteristic chosen in displayGattServices, used both for notifications and for every
     * write. Since all send helpers call setValue on this one shared object just before writing,
     * no command can be sent before service discovery has set it.
     */
    private BluetoothGattCharacteristic characteristic;
    private int countM = 0;
    /**
     * Holds a frame still being assembled from notification chunks. It is non-null only between
     * the arrival of a frame's first chunk and its completion or rejection, and displayData clears
     * it before handing a finished frame on.
     */
    private BluetoothFrameData frame;
    // 部分信息
    private byte version[];
    private byte modelNumber[];
    private byte serial[];
    private byte startDate[];
    private byte openState[];
    private byte registerInfo[];
    /**
     * Byte 30 of the status payload, which is also registerInfo[0]. For locks on protocol 0x21 or
     * above, 0x01 lets registration go straight to the key request; any other value starts the
     * activation step first.
     */
    private byte registerState;
    /**
     * Bytes 31..36 of the status payload, the same bytes as registerInfo[1..6]; they are forwarded
     * to ActivateActivity as its verify code extra.
     */
    private byte[] verifyCode;
    private boolean flagL = false;
    /**
     * Set by deleteKey to the id of the key being removed and compared with the session key to
     * decide whether the phone is deleting its own key.
     */
    private byte[] deletedUserId;
    /**
     * All three user lists are created empty in initLists and only appended to by parseUserRecords
     * during one download chain; getUsers, getPendingUsers and getNewUsers hand out these same
     * list objects rather than copies.
     */
    private List<UserInfoModel> firstUserList; // 已经登记的用户
    private List<UserInfoModel> secondUserList;// 登记中的用户
    private List<UserInfoModel> thirdUserList;// 未登记的用户
    /**
     * Filled by parseLogRecords from the two log packets; getLogs sorts it in place each time it
     * is called.
     */
    private List<LogInfoModel> logList;

    private byte[] defaultKey = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,(byte) 0xFF, (byte) 0xFF, (byte)0xFF, (byte) 0xFF};
    private String macAddress = "";
    private ArrayList<LockModel> locks;
    /**
     * First 8 bytes of the filing info, taken from payload offset 30, so it overlaps registerState
     * and the first seven verify code bytes.
     */
    private byte registerInfoHead[];
    /**
     * The serial decoded as ASCII text by the management branches of handleH200Frame,
     * handleH400Frame and handleH200ZFrame.
     */
    private String serialText = "";
    /**
     * Kept so releaseResources can unbind the very connection that bindBleService bound, then
     * nulled so the unbind happens at most once.
     */
    private ServiceConnection serviceConnection;

    /**
     * Set to true by deleteKey when the key being deleted carries this phone's session key as its
     * id. On a successful delete reply the handlers then also remove the lock's local record and
     * back up the database.
     */
    private boolean deleteLocalLock = false;
    /**
     * Both switch flags are derived from the switch byte at the end of the download chain and
     * written to preferences under "remoteOpen_set" and "voice_set".
     */
    private boolean remoteOpenEnabled;
    private boolean voiceEnabled;
    /**
     * Despite its name, it holds only the delayed broadcast posted by startSecurityCodeActivity.
     */
    private Runnable connectTimeoutTask;
    /**
     * Connection phase: -1 scanning, -2 connect requested, -3 GATT connected, -5 link dropped, -4
     * set by the back controls and finishWithMessage. The scan and connect timeouts act only while
     * it still holds the value they were armed for.
     */
    private int connectState;
    /**
     * Kept so releaseResources can remove the pending scan timeout; it is the only posted Runnable
     * this class cancels explicitly.
     */
    private Runnable scanTimeoutTask;
    /**
     * True from startLeScan until the first matching result stops the scan; queued scan results
     * check it so that only one device is connected.
     */
    private boolean scanning;

    private ImageButton ib_back; // 退出手机搜索的ImageButton
    private TextView tv_back; // 退出手机搜索的TextView
    private AnimationDrawable animation; // 动画


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching);

        LogUtil.logDebug(TAG, "onCreate: 当前的线程是：" + Thread.currentThread().getId());
        // Registered first so a "com.example.destroy" broadcast can close this screen at any later
        // point; releaseResources unregisters it together with the other receiver.
        closeReceiver = new CloseReceiver();
        registerReceiver(closeReceiver, createDestroyFilter());
        // Order matters: initLists creates the lists before instance is published, and
        // registerGattReceiver runs before bindBleService, so the receiver is already listening
        // when onServiceConnected starts the scan and connection that produce GATT broadcasts.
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
                // The local binder is cast to BluetoothLeService.LocalBinder to get the service
                // object in this process; every later call goes straight to that object.
                bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();

                // The scan starts only after the service initialises, because startScan and the
                // connect it leads to both depend on bleService. A failed initialisation shows a
                // toast and closes the screen without scanning.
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
                // Only drops the reference; receivers, timers and the current state are left as
                // they were.
                bleService = null;
            }
        };

        // 绑定蓝牙服务
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    //注册广播
    private void registerGattReceiver() {
        // 广播接收器
        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Moving connectState to -3 disarms both connect timers, which check for -2 when
                // they fire.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    connectState = -3;
                    LogUtil.logVerbose(TAG,"onCreate.mGattUpdateReceiver:  蓝牙设备连接成功！");
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // 断开连接状态
                    connectState = -5;
                    // A disconnect while state is 5, 9 or -4 is treated as expected:
                    // connectState becomes -5, but the activity stays open and nothing is released
                    // here.
                    if ((state == 5)
                            || (state == 9)
                            || (state == -4)) {
                        return;
                    }
                    LogUtil.logDebug(TAG, "onReceive: 发生中断  commState ==" + state);
                    // Before this activity tears down, a dropped link tells whichever flow
                    // activity was in progress: SetPasswordActivity for state 6,
                    // ActivateActivity for state 214, set while it is open. The management
                    // screen open over it closes with it.
                    if (state == 6) {
                        SetPasswordActivity instance = SetPasswordActivity.instance;
                        if (instance != null) {
                            instance.exitFlow();
                        }
                    } else if (state == 214) {
                        ActivateActivity instance = ActivateActivity.instance;
                        if (instance != null) {
                            LogUtil.logDebug(TAG, "onReceive: 关闭自动激活页面");
                            instance.onConnectionBreak();
                        }
                    }
                    // Any unexpected drop also closes an open management screen through its static
                    // instance, whichever flow state was in.
                    if (InformationActivity.instance != null) {
                        InformationActivity.instance.finish();
                    }
                    releaseResources();
                    showLongToast("蓝牙中断，请重新连接");
                    // Unlike finishWithMessage, this path returns to MainActivity directly and
                    // leaves state unchanged. releaseResources removes only the scan timeout from
                    // the handler, so step timers already posted stay queued and are governed by
                    // whatever state holds when they fire.
                    Intent intents = new Intent(SearchingActivity.this, MainActivity.class);
                    startActivity(intents);
                    finish();


                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Service discovery is the trigger for the first request; displayGattServices
                    // picks the characteristic and sends the status query.
                    LogUtil.logDebug(TAG, "onCreate.mGattUpdateReceiver:  发现蓝牙服务！");
                    // 发现服务后发送首个指令
                    displayGattServices(bleService.getSupportedGattServices());
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    // 处理门锁返回的数据
                    Bundle bundle = intent.getExtras();
                    // Each notification carries one chunk of a frame under this extra; displayData
                    // joins chunks until a whole frame can be dispatched.
                    byte[] data = bundle.getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                    displayData(data);
                } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS".equals(action)) {
                    // Write success and failure broadcasts are only logged. Resending is driven by
                    // the return value of writeCharacteristic in the send helpers and by the state
                    // timers, not by these actions.
                    LogUtil.logVerbose(TAG, "onCreate.mGattUpdateReceiver:  发送数据成功");
                } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL".equals(action)) {
                    LogUtil.logVerbose(TAG, "onCreate.mGattUpdateReceiver:  发送数据失败");
                }
            }
        };
        // Registered without a Handler, so onReceive is called on the main thread, the same thread
        // as the frame handlers and timers.
        registerReceiver(gattReceiver, createGattFilter());
    }

    //初始化用户信息列表
    private void initLists() {
        firstUserList = new ArrayList<>();
        secondUserList = new ArrayList<>();
        thirdUserList = new ArrayList<>();
        logList = new ArrayList<>();
        // Loaded once at start; the frame handlers query LockDal afresh whenever they need to
        // check, insert or delete a record.
        locks = new LockDal(this).findAll();
        // Published only after the lists exist, so an outside caller reaching getUsers through
        // instance never gets a null list.
        instance = this;
    }

    //绑定操作视图
    private void bindViews() {
        waitingView = findViewById(R.id.view_waiting);
        // 启动动画
        animation = (AnimationDrawable) waitingView.getBackground();
        // The layout's background must be an AnimationDrawable for the cast above to work; both
        // back controls stop the animation before leaving.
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
                // Set state to -4 before releaseResources, because the disconnect broadcast
                // that teardown may cause returns early on -4 and does not open MainActivity a
                // second time.
                state = -4;
                connectState = -4;
                releaseResources();
                finish();
            }
        });
        // tv_back
        tv_back = (TextView) findViewById(R.id.tv_back);
        // Same exit as ib_back, including setting state and connectState to -4 before
        // releaseResources so the disconnect broadcast returns early.
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                animation.stop();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                state = -4;
                connectState = -4;
                releaseResources();
                finish();
            }
        });
    }

    /**
     * Returns the live list: packets appended later are visible to the caller, and any change the
     * caller makes shows up here as well.
     */
    public List<UserInfoModel> getUsers() {
        return firstUserList;
    }

    /**
     * Filled only by handleH400Frame and handleH200ZFrame, from packages 0x57 and 0x58; for the
     * other lock types it stays empty.
     */
    public List<UserInfoModel> getNewUsers() {
        return thirdUserList;
    }

    /**
     * Filled from packages 0x51 and 0x52 by every handler's download chain.
     */
    public List<UserInfoModel> getPendingUsers() {
        return secondUserList;
    }

    public List<LogInfoModel> getLogs() {
        // Reverse order of the comparator puts the newest record first. The string comparison
        // works because parseLogRecords builds date and time as fixed-width digit text, so
        // comparing text character by character matches comparing the numbers.
        Collections.sort(logList, Collections.reverseOrder(new LogTimeComparator()));
        return logList;
    }
// ########################################################################################## //
// ######################################## 蓝牙扫描 ######################################### //
// ########################################################################################## //

    //开始扫描
    private void startScan() {
        // 初始化蓝牙开始扫描附近的蓝牙设备
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is kept in a field so scanLeDevice can later stop the same scan it started.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // 等待连接
        connectState = -1;
        // 开始扫描
        scanLeDevice(true);
        // 扫描超时处理
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (connectState == -1) {
                    finishWithMessage("未搜索到设置状态下\n的智能门锁，请重试");
                }
            }
        };
        // After 10 s the search fails only if no matching device has moved connectState on from
        // -1; the Runnable is stored so releaseResources can remove it before it fires.
        handler.postDelayed(scanTimeoutTask, 10000);
    }

    //开始或停止扫描
    private void scanLeDevice(boolean on) {
        // stopLeScan must receive the very callback instance passed to startLeScan, which is why
        // leScanCallback is a field and both branches use it.
        if (on) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Called for every advertising device, matched or not; only names starting with "SE" set
     * lockType and lead to a connect.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 当扫描到新设备
            if (device != null && device.getName() != null
                    && device.getName().startsWith("SE")) {
                // 根据设备名前缀识别门锁类型
                if (device.getName().startsWith("SEL1")) {
                    // The prefixes "SEL1", "SEL2", "SES", "SEZ1", "SEZ2" and "SEZ3" do not
                    // overlap, so the order of the tests does not change the outcome. A name that
                    // starts with "SE" but matches none of them keeps whatever lockType already
                    // held, starting from "wu", and still connects.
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
                // The callback may arrive off the main thread; the connect step is posted to the
                // UI thread, where state, handler and bleService are touched by everything else.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebug(TAG, "LeScanCallback run: 进行连接时的UI线程是：  " + Thread.currentThread().getId());
                        // A result queued before the first one stopped the scan connects nothing.
                        if (!scanning) {
                            return;
                        }
                        // Stopping the scan first sets scanning to false, so other results already
                        // queued on the UI thread return without connecting.
                        scanLeDevice(false);
                        // -2 marks a connect in progress; the connected broadcast replaces it with
                        // -3, which disarms both connect timers below.
                        connectState = -2;
                        // 开始连接蓝牙
                        bleService.connect(device.getAddress());
                        // 连接超时处理
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Connect timeout: at 2 s, still -2 means no connected broadcast
                                // yet, so connect is requested once more and the screen waits 3 s
                                // more, giving the link about 5 s in all before finishWithMessage.
                                if (connectState == -2) {
                                    LogUtil.logInfo(TAG, "init_ble:  连接超时，再次尝试连接");
                                    // The binding may have been released during the 2 s wait, for
                                    // example by a back press, so the retry checks bleService
                                    // first.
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
            // These logs run for every scan result, including devices whose names were filtered
            // out above.
            LogUtil.logVerbose(TAG, "init_ble:  Address:" + device.getAddress());
            LogUtil.logVerbose(TAG, "init_ble:  Name:" + device.getName());
            LogUtil.logVerbose(TAG, "init_ble:  rssi:" + rssi);
        }
    };

    //退出广播
    class CloseReceiver extends BroadcastReceiver {

        /**
         * Handles the "com.example.destroy" broadcast registered in onCreate. releaseResources
         * runs before finish so the receivers, GATT link and service binding of this instance are
         * gone before the activity ends.
         */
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

    /**
     * Lists exactly the actions tested in onReceive; an action missing here would never reach the
     * receiver.
     */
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
        // With no services there is no characteristic to write to, so the session ends at once.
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
                // Only a characteristic with this UUID becomes the channel for both notifications
                // and writes; notifications are enabled before the first command so the lock's
                // reply is not missed.
                if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                    // The "BLE" type sends a 10-byte status query; every other lockType sends an
                    // 18-byte one that carries the 8-byte session key.
                    if ("BLE".equals(lockType)) {  // BLE连接的门锁
                        LogUtil.logDebug(TAG, "displayGattServices:  BLE请求");
                        bleService.setCharacteristicNotification(gattCharacteristic, true);
                        characteristic = gattCharacteristic;

                        // Layout: bytes 0–1 fixed header, byte 3 the total length (0x0A = 10),
                        // byte 5 a fresh sequence number, byte 6 0x53, the operation code the
                        // handlers look for in replies, byte 8 the checksum filled in below, byte
                        // 9 the 0x0D trailer.
                        byte[] hands = {0x3A, 0x51, 0x00, 0x0A, 0x20, 0, 0x53, 0x00, 0, 0x0D};
                        hands[5] = BluetoothLeService.nextSequenceNumber();
                        // Seed 0xFF (0xff ^ 0), then XOR over bytes 4..7. With sequence 0x01: 0xFF
                        // ^ 0x20 = 0xDF, ^ 0x01 = 0xDE, ^ 0x53 = 0x8D, ^ 0x00 = 0x8D, stored in
                        // byte 8.
                        byte valid_check = (byte) (0xff ^ 0);
                        for (int i = 4; i < 8; i++)
                            valid_check ^= hands[i];
                        hands[8] = valid_check;
                        final byte[] temp3 = hands;
                        LogUtil.logDebug(TAG, "displayGattServices:  手机发送门锁状态查询请求！");
                        // sendCommand blocks the calling thread for 200 ms, then writes; if the
                        // write call reports failure it writes once more 20 ms later.
                        sendCommand(temp3);
                        LogUtil.logDebug(TAG, "displayGattServices:  发送数据=" + Arrays.toString(temp3));
                        // state is set to 1 after the query is sent. The retry chain only acts
                        // while it is still 1: resend once after 2 s, then give up after 2 s more,
                        // about 4 s in total. Any other value by then silences both timers.
                        state = 1;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 1) {
                                    // 未收到回应，重发
                                    LogUtil.logVerbose(TAG, "displayGattServices:  未收到回应，重新发送状态查询请求！");
                                    sendCommand(temp3);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 1) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    } else { // 非BLE连接的情况

                        // 18-byte query (0x12 at byte 3) with parameter 0x21 at byte 4: session
                        // key at 8..15, checksum over bytes 4..15 at 16, trailer 0x0D at 17.
                        bleService.setCharacteristicNotification(gattCharacteristic, true);
                        characteristic = gattCharacteristic;
                        byte[] hands = new byte[18];
                        byte[] mac = MainActivity.getSessionKey();
                        // The session key must be exactly 8 bytes; a null or shorter key ends the
                        // session before anything is written.
                        if ((mac == null) || (mac.length != 8)) {
                            finishWithMessage("无法注册门锁，标识读取失败");
                            return;
                        }

                        hands[0] = 0x3A;
                        hands[1] = 0x51;
                        hands[2] = 0x00;
                        hands[3] = 0x12;
                        hands[4] = 0x21;
                        hands[5] = BluetoothLeService.nextSequenceNumber();
                        hands[6] = 0x53;
                        hands[7] = 0x00;
                        System.arraycopy(mac, 0, hands, 8, 8);
                        // Placeholder only; the checksum loop below overwrites byte 16 after
                        // including the session key bytes in its XOR.
                        hands[16] = 0;
                        hands[17] = 0xD;
                        byte valid_check = (byte) 0xff;
                        for (int i = 4; i < 16; i++)
                            valid_check ^= hands[i];
                        hands[16] = valid_check;
                        final byte[] temp3 = hands;
                        LogUtil.logDebug(TAG, "displayGattServices:  手机向改非BLE门锁状态查询请求！");
                        sendCommand(temp3);
                        LogUtil.logDebug(TAG, "displayGattServices:  发送数据=" + Arrays.toString(temp3));
                        // Same 2 s resend and 2 s give-up chain as the BLE branch, stopped by any
                        // reply that changes state from 1.
                        state = 1;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 1) {
                                    // 未收到回应，重发
                                    LogUtil.logVerbose(TAG, "displayGattServices:  未收到回应，重新发送状态查询请求！");
                                    sendCommand(temp3);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 1) {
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
     * Blocks the calling thread, which in this class is the main thread, for 200 ms before each
     * write, spacing consecutive commands apart. A failed write gets one more try 20 ms later
     * whose result is not checked.
     */
    private void sendCommand(final byte[] data) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The retry calls setValue again because characteristic is shared by every send, and
        // another write may have changed its value during the 20 ms gap.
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
     * Writes frames[0] and then frames[1]; any later entry in frames is not sent. After a
     * successful first write it sleeps 20 ms before the second.
     */
    private void sendFrames(final byte[][] frames) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Failure handling: a second chunk that fails is retried once after 20 ms; a first chunk
        // that fails is retried once after 20 ms together with the second. Two failures of the
        // same chunk end the session through finishWithMessage.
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
     * Acknowledges a received frame with 5 bytes: 0x4B, the length 5, 0x30, then the operation id
     * and code of the frame being answered, e.g. id 0x07 with code 0x53 sends 4B 05 30 07 53. It
     * has no checksum or trailer and, unlike sendCommand, no delay before writing.
     */
    private void sendInitCommand(byte type, byte oper) {
        final byte[] data = {0x4B, 0x05, 0x30, type, oper};
        characteristic.setValue(data);
        if (bleService.writeCharacteristic(characteristic)) {
            LogUtil.logVerbose(TAG, "反馈 发送操作初始化成功！");
        } else {
            LogUtil.logVerbose(TAG, "反馈发送操作初始化失败！20ms后重试");
            // One retry after 20 ms; its outcome is only observable through the write broadcasts,
            // which are just logged.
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
     * Rebuilds frames from notification chunks. The first chunk creates a BluetoothFrameData and
     * later chunks are appended until it reports complete. The field is cleared before
     * dispatchFrame runs, so a handler that triggers new traffic starts with no partial frame; an
     * invalid chunk discards everything gathered and the next chunk begins a new frame.
     */
    private void displayData(byte[] data) {
        LogUtil.logDebug(TAG, "displayData:  frame:   " + frame);
        // A null payload is only logged and leaves any partial frame in place for the next chunk.
        if (data != null) {
            if (frame == null) {
                LogUtil.logVerbose(TAG, "displayData:  frame == nulldata:" + Arrays.toString(data));
                try {
                    frame = new BluetoothFrameData(data);
                    // A single chunk can already contain a whole frame, in which case it is
                    // dispatched at once.
                    if (frame.isComplete()) {
                        BluetoothFrameData frameData = frame;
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
                    // appendData returns whether the frame is now complete; it can also throw,
                    // which drops the partial frame.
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
     * Raw Comparator that orders LogInfoModel objects by the concatenated date and time strings.
     * Records with equal text compare as equal, and because parseLogRecords writes both parts with
     * a fixed number of digits, a later day sorts after an earlier one whatever the time.
     */
    static class LogTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            LogInfoModel logInfo1 = (LogInfoModel) lhs;
            LogInfoModel logInfo2 = (LogInfoModel) rhs;
            return (logInfo1.getDate() + logInfo1.getTime()).compareTo(logInfo2.getDate() + logInfo2.getTime());
        }

    }

    /**
     * Acknowledgement frames from the lock are dropped before routing. lockType picks the handler;
     * "H300Z" shares handleH200ZFrame, and any other value drops the frame.
     */
    private void dispatchFrame(BluetoothFrameData frame) {
        if (frame.isFeedBack()) {
            LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  接收到的是反馈信息");
            return;
        }
        if ("H200".equals(lockType)) {
            handleH200Frame(frame);
        } else if ("H200s".equals(lockType)) {
            handleH200sFrame(frame);
        } else if ("H300".equals(lockType)) {
            handleH300Frame(frame);

        } else if ("H400".equals(lockType)) {
            handleH400Frame(frame);

        } else if ("H200Z".equals(lockType)) {
            handleH200ZFrame(frame);

        } else if ("H300Z".equals(lockType)) {
            handleH200ZFrame(frame);
        }
    }

    /**
     * Handles frames for names starting with SEL1. Compared with the other handlers it has no
     * activation step, does not read the switch byte, stores a 42-length key reply through
     * insertForNewBLE, and in the management branch refuses a lock that has no local record. Its
     * download chain expects parameters 0x41, 0x42, 0x43, 0x44, 0x51, 0x52, 0x61 and 0x62 in that
     * order.
     */
    private void handleH200Frame(final BluetoothFrameData frame) {
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  lockType：" + lockType);
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);
        // State 1 is entered only by displayGattServices after the status query; replies with
        // other operation codes or lengths are ignored and the query timers keep running.
        if (state == 1) {
            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            // 83 is 0x53, the operation code of the status and key replies this handler reacts to.
            if (frame.getOperationCode() == 83) {
                LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  获得的数据是：" + frame.toString());
                // A 66-length reply with parameter 1 means the lock is in registration mode;
                // parameter 2 leads to the management download instead.
                if (frame.getFrameLength() == 66
                        && frame.getOperationParam() == 1) {
                    // Each reply is acknowledged with its own id and code before any request of
                    // ours is sent.
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为注册状态");

                    state = 2;
                    // Offsets read below: 0–1 version, 2–7 model, 8–19 serial, 24–29 start date,
                    // 30–55 filing info, so the payload must hold at least 56 bytes for the copies
                    // to succeed.
                    byte[] data = frame.getUserData();
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "数据区信息：data=" + Arrays.toString(data));
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "版本号：version=" + Arrays.toString(version));

                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "型号：modelNumber=" + Arrays.toString(modelNumber));

                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "序列号：serial=" + Arrays.toString(serial));

                    startDate = new byte[6];
                    System.arraycopy(data, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "启用时间：startDate=" + Arrays.toString(startDate));

                    registerInfo = new byte[26];
                    System.arraycopy(data, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "26字节备案信息：registerInfo="
                            + Arrays.toString(registerInfo));

                    // Duplicates the first 8 bytes of registerInfo, both taken from offset 30.
                    registerInfoHead = new byte[8];
                    System.arraycopy(data, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "前8字节备案信息：registerInfo8="
                            + Arrays.toString(registerInfoHead));

                    // 34-byte key request (byte 3 = 0x22 = 34) with parameter 0x20 at byte 7. The
                    // 24 literal bytes at 8..31 are placeholders that are all overwritten by the
                    // three key copies below; byte 32 then takes the checksum and byte 33 stays
                    // 0x0D.
                    final byte[] codeSender = new byte[] { 0x3A, 0x51, 0x00,
                            0x22, 0x20, BluetoothLeService.nextSequenceNumber(),
                            0x53, 0x20, (byte) 0x95, (byte) 0x7E, (byte) 0x96,
                            0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39,
                            (byte) 0x90, (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92,
                            (byte) 0x9F, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x0D };
                    // A null or wrong-length key ends the session before anything is sent; the
                    // status reply has already been acknowledged by then.
                    byte[] pubKeyHandler = MainActivity.getSessionKey();
                    if (pubKeyHandler == null || pubKeyHandler.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }

                    // the 8-byte key fills bytes 8..31 three times
                    System.arraycopy(pubKeyHandler, 0, codeSender, 8, 8);
                    System.arraycopy(pubKeyHandler, 0, codeSender, 16, 8);
                    System.arraycopy(pubKeyHandler, 0, codeSender, 24, 8);

                    // XOR checksum over bytes 4..31
                    int sz = 0xFF;
                    for (int i = 4; i < 32; i++) {
                        sz = sz ^ codeSender[i];
                    }
                    // sz is an int and each byte is sign-extended before the XOR, but the cast
                    // keeps only the low 8 bits, which match a plain byte XOR. Example: 0xDF ^
                    // 0x95 widened to 0xFFFFFF95 gives 0xFFFFFF4A, whose low byte 0x4A is what a
                    // byte XOR gives.
                    codeSender[32] = (byte) sz;
                    // splitData cuts the command into chunks and sendFrames writes the first two
                    // of them.
                    final byte[][] frames = BluetoothFrameData
                            .splitData(codeSender);

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  发送8A请求="
                            + Arrays.toString(codeSender));
                    sendFrames(frames);

                    // State 4 waits for the lock's verdict on the key request: resend at 2 s, give
                    // up at 4 s, unless a reply has moved state on.
                    state = 4;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");

                                sendFrames(frames);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 4) {
                                            LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 2000L);
                            }

                        }
                    }, 2000L);
                } else if (frame.getFrameLength() == 66
                        && frame.getOperationParam() == 2) {
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  进入管理状态");
                    // State 3 lasts only until the time sync below is sent, when it becomes 10.
                    state = 3;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] data = frame.getUserData();
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);

                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);

                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    try {
                        serialText = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity", "initDatas:  serial:  "
                                + serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity", "initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }

                    // 17-byte time sync (byte 3 = 0x11 = 17) with parameter 0x40: bytes 8..14
                    // carry the phone's clock, byte 15 the checksum over 4..14, byte 16 the
                    // trailer.
                    byte[] codeSender = new byte[] { 0x3A, 0x51, 0x00, 0x11,
                            0x20, BluetoothLeService.nextSequenceNumber(),
                            0x53, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00 };
                    Calendar calendar = Calendar.getInstance();

                    // current time in BCD, followed by the day of the week
                    codeSender[8] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.YEAR) % 100);
                    // Calendar.MONTH counts from 0, so +1 is needed: May is 4 in Calendar and is
                    // sent as 5. The year keeps only its last two digits through % 100.
                    codeSender[9] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.MONTH) + 1);
                    codeSender[10] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.DAY_OF_MONTH));

                    codeSender[11] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.HOUR_OF_DAY));
                    codeSender[12] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.MINUTE));
                    codeSender[13] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.SECOND));
                    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; subtracting 1 sends Sunday
                    // as 0 and Saturday as 6.
                    codeSender[14] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);

                    int sz = 0xFF;
                    for (int i = 4; i < 15; i++) {
                        sz = sz ^ codeSender[i];
                    }
                    codeSender[15] = (byte) sz;
                    codeSender[16] = 0x0D;

                    // The time sync goes out only for a lock already stored under this device
                    // address; otherwise the session ends asking the user to register first.
                    if (new LockDal(this).exists(bleService
                            .getDeviceAddress())) {
                        sendCommand(codeSender);
                        // State 10 waits for the first card key packet: resend at 2 s, give up 5 s
                        // after that, 7 s in all.
                        state = 10;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 10) {
                                    sendCommand(codeSender);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 10) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 5000L);
                                }
                            }
                        }, 2000L);
                    } else {
                        finishWithMessage("请先注册");
                    }
                }
            }
        } else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "状态是查询8A");

            if (frame.getFrameLength() == 10
                    && frame.getOperationCode() == 0x53) {
                // Parameter 0x21 means the lock has removed this phone's key; other parameters at
                // this length are ignored and the state-4 timers keep running.
                if (frame.getOperationParam() == 0x21) {
                    LogUtil.logDebug("SearchingActivity", "收到8A已删除消息");

                    // 5 is among the states the disconnect receiver treats as expected, so a drop
                    // caused by the teardown below does not run the lost-link path.
                    state = 5;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    LogUtil.logDebug("SearchingActivity", "收到8A已删除消息,查看手机数据库内是否有8A:  "
                            + new LockDal(this).exists(bleService
                            .getDeviceAddress()));
                    // The local record and its backup go only when a record exists for this
                    // address and delete succeeds; the deleted-key screen opens either way.
                    if (new LockDal(this).exists(bleService
                            .getDeviceAddress())) {
                        LogUtil.logDebug("SearchingActivity", "删除手机内对应的门锁被");

                        boolean delFlag = new LockDal(this)
                                .delete(bleService.getDeviceAddress());
                        if (delFlag) {
                            FileManager.dbFileOperation(
                                    SearchingActivity.this, "backup");
                        }
                    }

                    startActivity(new Intent(this,
                            PhoneKeyDeletedActivity.class));
                    releaseResources();
                    finish();

                }
            } else if (frame.getFrameLength() == 12
                    && frame.getOperationCode() == 0x53) {
                // State becomes 29 for any 12-length 0x53 reply, before its parameter is checked,
                // which also disarms the state-4 timers.
                state = 29;

                if (frame.getOperationParam() == 0x22) {

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] codeByte = frame.getUserData();
                    if (codeByte != null && codeByte.length != 0) {
                        LogUtil.logDebug("SearchingActivity", "收到门锁反馈的验证码");
                        String code = "";
                        // Only the low nibble of each of the first two payload bytes is shown, as
                        // hex digits separated by a space: bytes 0x13 and 0x2A give "3 a".
                        String e = Integer.toHexString(0x0F & codeByte[0]);
                        String e1 = Integer.toHexString(0x0F & codeByte[1]);
                        code = e + " " + e1;
                        if (!TextUtils.isEmpty(e1)) {
                            // SecurityCodeActivity receives the code by broadcast about 100 ms
                            // after it is started.
                            startSecurityCodeActivity(code);
                        } else {
                            finishWithMessage("验证码获取失败，请重试");
                        }
                    }

                }
            }
        } else if (state == 29) {
            if (frame.getFrameLength() == 12
                    && frame.getOperationCode() == 0x53) {
                // 0x23 means the code check passed: the security screen is told by broadcast and
                // the password screen opens; its result comes back to onActivityResult with
                // request code 1.
                if (frame.getOperationParam() == 0x23) {
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    sendBroadcast(new Intent(
                            "cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));

                    startActivityForResult(new Intent(this,
                            SetPasswordActivity.class), 1);

                    // 6 is set after the start request; the disconnect receiver uses it to close
                    // SetPasswordActivity if the link drops.
                    state = 6;

                } else if (frame.getOperationParam() == 0x24) {
                    // 0x24 ends verification; the break broadcast carries a message for the
                    // listening screen before this one releases everything and closes.
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    Intent intent = new Intent(
                            "cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    intent.putExtra("info", "退出验证");
                    sendBroadcast(intent);

                    releaseResources();
                    finish();

                }
            }

        } else if (state == 8) {

            // State 8 follows the password send made in onActivityResult.
            if (frame.getOperationCode() == 83) {
                // A 42-length reply with parameter 0x31 carries two 16-byte blocks, payload 0..15
                // and 16..31, stored in the new LockModel.
                if (frame.getFrameLength() == 42
                        && frame.getOperationParam() == 0x31) {
                    // 9 is set at once so both password timers stop and the disconnect receiver
                    // treats a later drop as expected.
                    state = 9;
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] pubLeft = new byte[16];
                    byte[] priLeft = new byte[16];

                    byte[] data = frame.getUserData();
                    System.arraycopy(data, 0, pubLeft, 0, 16);
                    System.arraycopy(data, 16, priLeft, 0, 16);

                    String did = bleService.getDeviceAddress();

                    String simpleId = DeviceInfoUtil.getDeviceName();
                    // The stored name is the model bytes read as ASCII followed by "门锁", then this
                    // phone's device name in round brackets.
                    String nickName = ByteUtils.bytesToAscii(modelNumber)
                            + "门锁";
                    String smsString = nickName + "(" + simpleId + ")";

                    LockModel lock = new LockModel(did, pubLeft, priLeft,
                            smsString, serial, modelNumber, version);

                    // insertForNewBLE returns whether the row was written; only then is the
                    // database file backed up and the success screen opened with EXTRA_RESULT 1.
                    boolean insertLockOK = new LockDal(this).insertForNewBLE(lock);

                    if (insertLockOK) {
                        FileManager.dbFileOperation(
                                SearchingActivity.this, "backup");

                        Intent intent = new Intent(this,
                                RegisterResultActivity.class);
                        intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        intent.putExtra("EXTRA_RESULT", 1);
                        startActivity(intent);
                        releaseResources();
                        finish();

                    } else {
                        // On a failed insert the reply is acknowledged a second time before the
                        // failure screen opens.
                        sendInitCommand(frame.getOperationId(),
                                frame.getOperationCode());

                        finishWithMessage("注册失败，请重试");

                    }

                } else if ((frame.getFrameLength() == 10)
                        && (frame.getOperationParam() == 0x32)) {
                    // A 10-length reply with parameter 0x32 means the lock refused to add the key.
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }

        } else if (state == 10) {
            // Download chain: each packet is acknowledged, appended to its list and arms a 10 s
            // timer tied to the next state. The expected parameters run 65, 66, 67, 68 (0x41–0x44,
            // into firstUserList), 81, 82 (0x51, 0x52, into secondUserList), then 97, 98 (0x61,
            // 0x62, logs).
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 65) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包一");

                    state = 11;

                    byte[] data = frame.getUserData();
                    // parseUserRecords ends the whole session itself if the payload length is not
                    // a multiple of 32.
                    if (data != null) {
                        parseUserRecords((byte) 65,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A packet that advances state disarms this timer; a packet with an
                            // unexpected parameter changes nothing and leaves it to fire.
                            if (state == 11) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);

                }
            }
        } else if (state == 11) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 66) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包二");

                    state = 12;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 66,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 12) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);

                }
            }
        } else if (state == 12) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 67) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包三");

                    state = 13;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 67,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 13) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 13) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 68) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包四");

                    // 0 is reused as the step after the fourth card packet; its timer checks 0 and
                    // the next branch waits for the first phone key packet.
                    state = 0;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 68,
                                data, firstUserList);

                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 0) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 0) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 81) {
                    LogUtil.logDebug("SearchingActivity", "手机钥匙包一");
                    state = 14;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 81, data,
                                secondUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 14) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }

            }

        } else if (state == 14) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 82) {
                    LogUtil.logDebug("SearchingActivity", "手机钥匙包二");
                    // 24 follows 14 here; these numbers are labels for steps, not an ordered
                    // count.
                    state = 24;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 82, data,
                                secondUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 24) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 24) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 97) {
                    LogUtil.logDebug("SearchingActivity", "日志包一");

                    state = 15;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        // Logs come after the key packets because parseLogRecords names each
                        // record by looking up its user id in the lists already filled; records
                        // whose user is not found are left out.
                        parseLogRecords(data);
                    }

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 15) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 15) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 98) {
                    LogUtil.logDebug("SearchingActivity", "日志包二");
                    // 16 ends the chain and arms no timer, since nothing more is awaited from the
                    // lock at this point.
                    state = 16;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseLogRecords(data);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("EXTRA_VERSION", version);
                    intent.putExtra("EXTRA_MODEL_NUMBER",
                            modelNumber);
                    intent.putExtra("EXTRA_SERIAL", serial);
                    intent.putExtra("EXTRA_LOCKTYPE",
                            lockType);

                    // Request code 2: if the information screen returns result 1, onActivityResult
                    // ends this screen with "管理超时".
                    startActivityForResult(intent, 2);
                }
            }
        } else if (state == 18) {
            if (frame.getOperationCode() == 83) {
                // State 18 is set by updateKey; 17 (0x11) confirms the change and 16 (0x10)
                // rejects it.
                if (frame.getOperationParam() == 17) {
                    state = 20;
                    showToast("钥匙信息修改成功！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    // Both management screen variants are checked because either may be open;
                    // pushToInformation runs only on success.
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.pushToInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.pushToInformation();
                        ManageCardForGJActivity.instance.finish();
                    }

                } else if (frame.getOperationParam() == 16) {
                    state = 19;
                    showToast("钥匙信息修改失败！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        } else if (state == 21) {
            if (frame.getOperationCode() == 83) {
                // State 21 is set by deleteKey; 0x11 confirms the deletion.
                if (frame.getOperationParam() == 17) {
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    // The local record is removed only when deleteKey marked the deleted key as
                    // this phone's own.
                    if (deleteLocalLock) {
                        if (new LockDal(this).exists(bleService
                                .getDeviceAddress())) {
                            boolean delFlag = new LockDal(this)
                                    .delete(bleService.getDeviceAddress());
                            if (delFlag) {
                                FileManager.dbFileOperation(
                                        SearchingActivity.this, "backup");
                            }
                        }
                    }
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.notifyInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.notifyInformation();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frame.getOperationParam() == 16) {
                    state = 22;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        }
    }

	/**
	 * Handles frames for names starting with SEL2. It follows handleH200Frame but also reads the
	 * switch byte at offset 23, supports the activation step for protocol 0x21 and above, expects
	 * a 43-length key reply stored with insertForH300, saves the voice and remote-open switches
	 * before opening the information screen, and does not check for a local record before the time
	 * sync.
	 */
	private void handleH200sFrame(final BluetoothFrameData result) {
		LogUtil.logVerbose("SearchingActivity",
				"displayNewFrame:  当前手机状态情况=" + state);
		if (state == 1) {// 手机主动发出注册流程
			LogUtil.logDebug(
					"SearchingActivity",
					"displayNewFrame:  通讯状态commState："
							+ "刚发送完门锁状态查询");

			if (result.getOperationCode() == 83) {
				LogUtil.logVerbose("SearchingActivity",
						"displayNewFrame:  获得的数据是：" + result.toString());
				// A 66-length reply with parameter 1 means registration mode, parameter 2
				// management, and a 10-length reply with parameter 3 tells the user to register
				// first.
				if (result.getFrameLength() == 66
						&& result.getOperationParam() == 1) {// 门锁的当前状态是不是注册状态
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  门锁当前状态为注册状态");
					state = 2;
					byte[] data = result.getUserData();
					// getVersion returns a signed byte, so a value of 0x80 or more compares as
					// negative and takes the branch for protocols below 0x21.
					byte protocolVersion = result.getVersion();
					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame: 协议版本号 protocolVersion = " + protocolVersion);
					LogUtil.logVerbose(
							"SearchingActivity",
							"displayNewFrame:  数据区信息：data="
									+ Arrays.toString(data));

					// 第一、二字节：版本号
					version = new byte[2];
					System.arraycopy(data, 0, version, 0, 2);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  版本号：version="
									+ Arrays.toString(version));

					// 第三—八字节：型号
					modelNumber = new byte[6];
					System.arraycopy(data, 2, modelNumber, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  型号：modelNumber="
									+ Arrays.toString(modelNumber));

					// 第九——二十字节：序列号
					serial = new byte[12];
					System.arraycopy(data, 8, serial, 0, 12);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  序列号：serial="
									+ Arrays.toString(serial));

					// 二十四字节：开关状态
					openState = new byte[1];
					// Offset 23 is one switch byte whose values 0–3 are turned into the voice and
					// remote-open settings at the end of the download chain.
					System.arraycopy(data, 23, openState, 0, 1);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  开关状态：state="
									+ HexUtils.bytesToHexPreview(openState));

					// 二十五——三十字节启用时间
					startDate = new byte[6];
					System.arraycopy(data, 24, startDate, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  启用时间：startDate="
									+ Arrays.toString(startDate));

					// 26字节备案信息
					registerInfo = new byte[26];
					System.arraycopy(data, 30, registerInfo, 0, 26);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  26字节备案信息：registerInfo="
									+ Arrays.toString(registerInfo));

					// 1字节激活状态
					registerState = data[30];
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  1字节激活状态：registerState="
									+ registerState);

					// 6字节激活码
					verifyCode = new byte[6];
					System.arraycopy(data, 31, verifyCode, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  6字节激活码：registerState="
									+ Arrays.toString(verifyCode));

					// 前8字节备案信息
					registerInfoHead = new byte[8];
					System.arraycopy(data, 30, registerInfoHead, 0, 8);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  前8字节备案信息：registerInfo8="
									+ Arrays.toString(registerInfoHead));
					// For protocol 0x21 and above, registerState 0x01 goes straight to the key
					// request; any other value first asks the lock to wait for an activation code.
					if (protocolVersion >= 0x21) {// protocolVersion>=33
						if (registerState == 0x01) {
							// 发送8A请求
							// 添加会话密钥
							final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0,
									0x22, 0x20, BluetoothLeService.nextSequenceNumber(), 0x53,
									0x20, (byte) 0x95, (byte) 0x7E,
									(byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70,
									(byte) 0x7E, 0x39, (byte) 0x90,
									(byte) 0xE5, 0x29, 0x00, 0x14,
									(byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29,
									0, 0, 0, 0, 0, 0, 13 };
							// 将会话密钥写入8A
							byte[] sessionKey = MainActivity.getSessionKey();
							if (sessionKey == null || sessionKey.length != 8) {
								finishWithMessage("无法注册门锁，8A读取失败");
								return;
							}
							// All 24 bytes at 8..31 of the template are replaced by three copies
							// of the key, so none of the literal values there reaches the lock.
							System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
							System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
							System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
							// 写入异或校验和
							int checkSum8A = 0xFF;
							// The bound DATA_8A.length - 2 is 32, giving the same 4..31 range as
							// the other handlers; the masked result lands at index 32.
							for (int i = 4; i < DATA_8A.length - 2; i++) {
								checkSum8A = checkSum8A ^ DATA_8A[i];
							}
							DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
							byte[][] data8A = BluetoothFrameData
									.splitData(DATA_8A);
							// 日志中不输出会话密钥
							LogUtil.logVerbose("SearchingActivity",
									"displayNewFrame:  发送8A请求，长度="
											+ DATA_8A.length);
							// 先拆，再发送
							sendFrames(data8A);

							state = 4;// 手机状态：已发送8A请求
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (state == 4) {// 未收到门锁的回复
										LogUtil.logVerbose("SearchingActivity",
												"未收到回应，重新发送8A请求！");
										sendFrames(data8A);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (state == 4) {
													LogUtil.logDebug(
															"SearchingActivity",
															"发送8A请求失败");
													finishWithMessage("通信超时，请重试");
												}
											}
										}, 2000);
									}
								}
							}, 2000);
						} else {
							LogUtil.logDebug("SearchingActivity",
									"displayNewFrame: 未激活的门锁");
							// 发送等待激活命令
							final byte[] frame = { 0x3A, 0x51, 0, 10, 0x22,
									BluetoothLeService.nextSequenceNumber(), 0x54, 1, 0, 13 };
							// Wait-for-activation frame: 10 bytes, operation 0x54, parameter 0x01.
							// Checksum over 4..7 with sequence 0x01: 0xFF ^ 0x22 = 0xDD, ^ 0x01 =
							// 0xDC, ^ 0x54 = 0x88, ^ 0x01 = 0x89, stored at byte 8.
							int checksum = 0xFF;
							for (int i = 4; i < frame.length - 2; i++) {
								checksum = checksum ^ frame[i];
							}
							frame[frame.length - 2] = (byte) checksum;
							LogUtil.logDebug("SearchingActivity",
									"displayNewFrame:  waitInput :"
											+ HexUtils
													.bytesToHexPreview(frame));
							sendCommand(frame);
							// 213 waits for the lock's answer to the wait request: resend at 2 s,
							// give up at 4 s. The activation reply branch below accepts 212 and
							// 213 alike.
							state = 213;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (state == 213) {// 未收到门锁的激活回复
										sendCommand(frame);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												// 通信超时
												if (state == 213) {
													LogUtil.logError(
															"SearchingActivity",
															"run:  给门锁 发送等待激活 通信超时，请重试");
													finishWithMessage("通信超时，请重试");
												}
											}
										}, 2000);
									}

								}
							}, 2000);
						}
					} else {// protocolVersion<33
						// 添加会话密钥
						final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0,
								0x22, 0x20, BluetoothLeService.nextSequenceNumber(), 0x53, 0x20,
								(byte) 0x95, (byte) 0x7E, (byte) 0x96, 0x63,
								0x16, (byte) 0x87, 0x70, (byte) 0x7E, 0x39,
								(byte) 0x90, (byte) 0xE5, 0x29, 0x00, 0x14,
								(byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29, 0,
								0, 0, 0, 0, 0, 13 };
						// 将会话密钥写入8A
						byte[] sessionKey = MainActivity.getSessionKey();
						// Older protocols have no activation step, so the key request goes out
						// directly with the same layout and checksum as above.
						if (sessionKey == null || sessionKey.length != 8) {
							finishWithMessage("无法注册门锁，8A读取失败");
							return;
						}
						System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
						System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
						System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
						// 写入异或校验和
						int checkSum8A = 0xFF;
						for (int i = 4; i < DATA_8A.length - 2; i++) {
							checkSum8A = checkSum8A ^ DATA_8A[i];
						}
						DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
						final byte[][] data8A = BluetoothFrameData
								.splitData(DATA_8A);
						// 日志中不输出会话密钥
						LogUtil.logVerbose("SearchingActivity",
								"displayNewFrame:  发送8A请求，长度="
										+ DATA_8A.length);
						sendFrames(data8A);

						state = 4;// 手机状态：已发送8A请求
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (state == 4) {// 未收到门锁的回复
									LogUtil.logVerbose("SearchingActivity",
											"未收到回应，重新发送8A请求！");
									sendFrames(data8A);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (state == 4) {
												LogUtil.logDebug(
														"SearchingActivity",
														"发送8A请求失败");
												finishWithMessage("通信超时，请重试");
											}
										}
									}, 2000);
								}
							}
						}, 2000);
					}

				} else if (result.getFrameLength() == 66
						&& result.getOperationParam() == 2) {

					// The management path here goes straight to the time sync without checking for
					// a local lock record.
					state = 3;

					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					byte[] data = result.getUserData();

					// 第一、二字节：版本号
					version = new byte[2];
					System.arraycopy(data, 0, version, 0, 2);

					// 第三—八字节：型号
					modelNumber = new byte[6];
					System.arraycopy(data, 2, modelNumber, 0, 6);

					// 第九——二十字节：序列号
					serial = new byte[12];
					System.arraycopy(data, 8, serial, 0, 12);

					// 二十四字节：开关状态
					openState = new byte[1];
					System.arraycopy(data, 23, openState, 0, 1);
					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  开关状态：state="
									+ HexUtils.bytesToHexPreview(openState));

					// The literal bytes at 8..16 are all overwritten: 8..14 by the clock, 15 by
					// the checksum, 16 by the trailer.
					byte[] DATA_83 = new byte[] { 0x3A, 0x51, 0, 17, 32,
							BluetoothLeService.nextSequenceNumber(), 0x53, 0x40, 0, 0, 0x22, 0,
							17, 0, 13, 0, 0 };

					// 将当前时间写入83数据中
					Calendar cal = Calendar.getInstance();
					// Two-digit year through % 100, and Calendar.MONTH + 1 because months count
					// from 0.
					DATA_83[8] = ByteUtils.toBcdByte(cal.get(Calendar.YEAR) % 100);
					DATA_83[9] = ByteUtils.toBcdByte(cal.get(Calendar.MONTH) + 1);
					DATA_83[10] = ByteUtils.toBcdByte(cal.get(Calendar.DAY_OF_MONTH));
					DATA_83[11] = ByteUtils.toBcdByte(cal.get(Calendar.HOUR_OF_DAY));
					DATA_83[12] = ByteUtils.toBcdByte(cal.get(Calendar.MINUTE));
					DATA_83[13] = ByteUtils.toBcdByte(cal.get(Calendar.SECOND));
					DATA_83[14] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);// 注意

					// 写入异或校验和
					int xorValue = 0xFF;
					for (int i = 4; i < DATA_83.length - 2; i++) {
						xorValue = xorValue ^ DATA_83[i];
					}
					DATA_83[DATA_83.length - 2] = (byte) (0xFF & xorValue);

					// 写入帧尾
					DATA_83[DATA_83.length - 1] = 13;
					sendCommand(DATA_83);
					state = 10;
					final byte[] frame=DATA_83;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state == 10) {// 未收到门锁的回复
								sendCommand(frame);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// 通信超时
										if (state == 10) {
											finishWithMessage("通信超时，请重试");

										}
									}
								}, 5000);
							}

						}
					}, 2000);

				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 3) {
					// A 10-length reply with parameter 3 means there is nothing to manage; it is
					// acknowledged and the session ends.
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					finishWithMessage("请先注册");
				}
			}
		} else if (state == 212 || state == 213) {
			// 84 is 0x54, the operation code of replies to the wait request and to the activation
			// code.
			if (result.getOperationCode() == 84) {
				// Parameter 17 (0x11): the lock accepted activation, so the key request is built
				// as in the registration branch.
				if (result.getFrameLength() == 10
						&& result.getOperationParam() == 17) {// 远程激活成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  门锁当前状态为收到正确激活码");
					state = 2;

					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  数据区信息：data="
									+ Arrays.toString(result.getUserData()));

					// 添加会话密钥
					final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0, 0x22,
							0x20, BluetoothLeService.nextSequenceNumber(), 0x53, 0x20,
							(byte) 0x95, (byte) 0x7E, (byte) 0x96, 0x63, 0x16,
							(byte) 0x87, 0x70, (byte) 0x7E, 0x39, (byte) 0x90,
							(byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92,
							(byte) 0x9F, 0x29, 0x29, 0x29, 0, 0, 0, 0, 0, 0,
							13 };
					// 将会话密钥写入8A
					byte[] sessionKey = MainActivity.getSessionKey();
					if (sessionKey == null || sessionKey.length != 8) {
						finishWithMessage("无法注册门锁，8A读取失败");
						return;
					}
					System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
					System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
					System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
					// 写入异或校验和
					int checkSum8A = 0xFF;
					for (int i = 4; i < DATA_8A.length - 2; i++) {
						checkSum8A = checkSum8A ^ DATA_8A[i];
					}
					DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
					final byte[][] data8A = BluetoothFrameData.splitData(DATA_8A);
					// 日志中不输出会话密钥
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  发送8A请求，长度="
									+ DATA_8A.length);

					// 提示结束后再发送
					ToastBuilder.with(this)
							.setType(4)
							.setPosition(0)
							.setBackgroundColor(Color.BLACK)
							.setDuration(2000)
							.setDismissListener(new ToastBuilder.ToastDismissListener() {
								@Override
								public void onDismiss(ToastBuilder toast) {
									// The first send waits for the toast's dismissal, roughly its
									// 2000 ms duration after show.
									sendFrames(data8A);
								}
							}).show();

					// State becomes 4 while the first send is still waiting on the toast; the 4000
					// ms timer therefore resends about 2 s after that first send and gives up 2 s
					// later, about 6 s from here.
					state = 4;// 手机状态：已发送8A请求
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state == 4) {// 未收到门锁的回复
								LogUtil.logVerbose("SearchingActivity",
										"未收到回应，重新发送8A请求！");
								sendFrames(data8A);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (state == 4) {
											LogUtil.logDebug(
													"SearchingActivity",
													"发送8A请求失败");
											finishWithMessage("通信超时，请重试");
										}
									}
								}, 2000);
							}
						}
					}, 4000);
				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 18) {// 激活码错误
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					finishWithMessage("门锁激活失败，请退出后重试");

				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 19) {
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// 214 makes a link drop close ActivateActivity through onConnectionBreak.
					state = 214;
					Intent intent = new Intent(SearchingActivity.this,
							ActivateActivity.class);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);

					// ActivateActivity gets serial, verify code and start date; its result returns
					// with request code 5, where result 1 sends the activation code.
					startActivityForResult(intent, 5);
				} else {
					// Any other code-84 reply ends the session; replies with other operation codes
					// are ignored in this branch.
					finishWithMessage("激活失败，请重试");
				}
			}

		} else if (state == 4) {// 已发送8A请求
			LogUtil.logDebug("SearchingActivity", "当前状态是：STEP3_CHECKING_8A");
			if (result.getFrameLength() == 10
					&& result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x21) {
					// 5 makes a drop during the teardown below count as expected.
					state = 5;
					// 删除门锁命令已执行成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// 数据库操作
					LockDal lockDal = new LockDal(this);
					if (lockDal.exists(bleService.getDeviceAddress())) {
						if (lockDal.delete(bleService.getDeviceAddress())) {
							// 删除成功，备份数据库
							if (FileManager.dbFileOperation(this, "backup") < 0) {
								// 备份失败时不做处理
							}
						}
					}
					startActivity(new Intent(SearchingActivity.this,
							PhoneKeyDeletedActivity.class));
					releaseResources();
					finish();
				}

			} else if (result.getFrameLength() == 12
					&& result.getOperationCode() == 83) {
				// 输入门锁的验证码
				state = 29;
				LogUtil.logError("SearchingActivity", "收到验证码");
				// The code screen opens only for parameter 0x22 with a non-empty payload; the
				// state has already become 29 either way.
				if (result.getOperationParam() == 0x22) {
					// 收到验证码
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					byte[] verification = result.getUserData();
					if (verification != null && verification.length != 0) {
						// Low nibbles of the first two payload bytes as hex, e.g. 0x05 and 0x1C
						// give "5 c".
						startSecurityCodeActivity(Integer
								.toHexString(verification[0] & 0xF)
								+ " "
								+ Integer.toHexString(verification[1] & 0xF));
					}
				}
			}
		} else if (state == 29) {
			if (result.getFrameLength() == 12
					&& result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x23) {// 验证码比对成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					sendBroadcast(new Intent(
							"cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));
					// 跳转到密码设置页面
					Intent iii = new Intent(SearchingActivity.this,
							SetPasswordActivity.class);
					startActivityForResult(iii, 1);
					state = 6;
				} else if (result.getOperationParam() == 0x24) {// 退出验证流程
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					Intent intent = new Intent(
							"cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
					intent.putExtra("info", "退出验证");
					sendBroadcast(intent);
					releaseResources();
					// 关闭当前页面
					finish();
				}
			}
		} else if (state == 8) {
			if (result.getOperationCode() == 83) {
				// A 43-length reply with parameter 0x31 carries the two 16-byte blocks plus a
				// one-byte index at payload offset 32.
				if (result.getFrameLength() == 43
						&& result.getOperationParam() == 0x31) {
					// 读取门锁中的手机号码
					state = 9;
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					byte[] DBC = new byte[16];
					byte[] BDC = new byte[16];
					byte[] PHONECODE = new byte[1];
					// The payload must hold at least 33 bytes for the three copies below.
					byte[] MAC = result.getUserData();
					System.arraycopy(MAC, 0, DBC, 0, 16);
					System.arraycopy(MAC, 16, BDC, 0, 16);
					System.arraycopy(MAC, 32, PHONECODE, 0, 1);
					LogUtil.logDebug("SearchingActivity",
							"手机在门锁中存储的号码是：   "
									+ HexUtils.bytesToHexPreview(PHONECODE));
					String mac = bleService.getDeviceAddress();
					String phoneCode = DeviceInfoUtil.getDeviceName();
					String name = ByteUtils.bytesToAscii(modelNumber) + "门锁";
					String realName = name + "(" + phoneCode + ")";

					// insertForH300 stores the index byte beside the two blocks; success backs up
					// the database and opens the result screen with EXTRA_RESULT 1.
					if (new LockDal(SearchingActivity.this)
							.insertForH300(new LockModel(mac, DBC, BDC,
									realName, PHONECODE, serial, modelNumber,
									version))) {
						// 备份数据库
						if (FileManager.dbFileOperation(this, "backup") < 0) {
							// 备份失败时不做处理
						}
						Intent iii = new Intent(SearchingActivity.this,
								RegisterResultActivity.class);
						iii.putExtra("info",
								"手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
						iii.putExtra("EXTRA_RESULT", 1);
						startActivity(iii);
						releaseResources();
						finish();
					} else {
						// 注册失败写入数据库出错
						sendInitCommand(result.getOperationId(),
								result.getOperationCode());
						finishWithMessage("注册失败，请重试");
					}
				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 0x32) {
					// 通知传输密钥失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");

				}
			}
		} else if (state == 10) {
			// Download chain in the same order as handleH200Frame; here code and parameter are
			// tested together in a single condition.
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x41) {
				state = 11;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();

				if (userData != null) {
					parseUserRecords((byte) 0x41, userData, firstUserList);
				}
				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 11) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 11) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x42) {
				state = 12;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x42, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 12) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 12) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x43) {
				state = 13;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x43, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 13) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 13) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x44) {
				// State 0 again serves as the step after the fourth card packet.
				state = 0;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x44, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 0) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 0) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x51) {
				// Phone key packets fill secondUserList.
				state = 14;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x51, userData, secondUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 14) {
							// 通信超时
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 14) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x52) {
				state = 24;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x52, userData, secondUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 24) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 24) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x61) {
				// Log packets need the user lists filled above to resolve names.
				state = 15;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {

					parseLogRecords(userData);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());

				// 通信超时处理
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 15) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 15) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x62) {
				// 收到返回数据，转入同步操作
				state = 16;
				// The last packet: after parsing and acknowledging, the switch byte read earlier
				// decides the stored settings before the information screen opens.
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseLogRecords(userData);
				}
				sendInitCommand(result.getOperationId(),
						result.getOperationCode());

				// openState[0] carries two switches: bit 0 remote open, bit 1 voice, so 2 (binary
				// 10) means voice on and remote off. A value above 3 leaves both fields and both
				// preferences unchanged.
				final Intent intent = new Intent(SearchingActivity.this,
						InformationActivity.class);
				// 获取voiceOrRemotOpenState
				LogUtil.logDebug("SearchingActivity",
						"------------voiceOrRemotOpenState：   "
								+ openState[0]);

				// 根据开关状态保存声音与远程开门设置
				if (0 == openState[0]) {// 两个全关
					voiceEnabled = false;
					remoteOpenEnabled = false;
					SpUtils.putBoolean(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "两个全关");
				} else if (1 == openState[0]) {// 0001
					voiceEnabled = false;
					remoteOpenEnabled = true;
					SpUtils.putBoolean(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "打开了密码");
				} else if (2 == openState[0]) {// 0010
					voiceEnabled = true;
					remoteOpenEnabled = false;
					SpUtils.putBoolean(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "打开了声音");
				} else if (3 == openState[0]) {// 0011
					voiceEnabled = true;
					remoteOpenEnabled = true;
					SpUtils.putBoolean(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity",
							"远程密码开启和门锁声音全部打开了");
				}

				// The information screen gets version, model, serial and lockType as extras; its
				// result returns with request code 2.
				intent.putExtra("EXTRA_VERSION", version);
				intent.putExtra("EXTRA_MODEL_NUMBER",
						modelNumber);
				intent.putExtra("EXTRA_SERIAL", serial);

				intent.putExtra("EXTRA_LOCKTYPE", lockType);
				startActivityForResult(intent, 2);

			}
		} else if (state == 18) {
			// 编辑钥匙信息
			if (result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x11) {// 编辑钥匙信息修改成功
					// State 20 records success; the open management screen is refreshed through
					// pushToInformation and closed.
					state = 20;
					showToast("钥匙信息修改成功！");
					// 发送83，应答修改成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.pushToInformation();
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.pushToInformation();
						ManageCardForGJActivity.instance.finish();
					}

				} else if (result.getOperationParam() == 0x10) {// 编辑钥匙信息修改失败
					state = 19;
					showToast("钥匙信息修改失败！");
					// 发送83，应答修改失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// 修改钥匙信息界面消失
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.finish();
					}
				}
			}
		} else if (state == 21) {
			// 删除钥匙
			if (result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x11) {// 删除钥匙成功
					state = 23;
					showToast("删除钥匙成功！");
					// 发送83，应答删除成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					// Local deletion follows the flag set in deleteKey for the phone's own key.
					if (deleteLocalLock) {
						LockDal lockDal = new LockDal(SearchingActivity.this);
						if (lockDal.exists(bleService.getDeviceAddress())) {
							if (lockDal.delete(bleService.getDeviceAddress())) {
								// 删除成功，备份数据库
								if (FileManager.dbFileOperation(this, "backup") < 0) {
									// 备份失败时不做处理
								}
							}
						}
					}
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.notifyInformation();
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.notifyInformation();
						ManageCardForGJActivity.instance.finish();
					}
				} else if (result.getOperationParam() == 0x10) {// 删除钥匙失败
					state = 22;
					// 发送83，应答删除失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.finish();
					}
				}
			}
		}
	}

    /**
     * 门锁状态变换流程
     */
    private void handleH300Frame(BluetoothFrameData data) {

        // Handles frames for names starting with SES. The flow matches handleH200sFrame:
        // registration with optional activation, the same download chain, and switch settings
        // saved at the end. A 0x12 activation rejection is not acknowledged before the session
        // ends, unlike in handleH200sFrame.
        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);

        if (state == 1) {
            LogUtil.logDebug("SearchingActivity","displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if (data.getOperationCode() == 0x53) //如果接收是门锁信息
            {
                LogUtil.logVerbose("SearchingActivity",
                        "displayNewFrame:  获得的数据是："+data.toString());
                // A 66-length reply with parameter 0x01 means registration mode; parameter 0x02
                // leads to management and a 10-length reply with 0x03 ends the session.
                if (data.getFrameLength() == 66
                        && data.getOperationParam() == 0x01) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为注册状态");

                    // 应答后，进入下一轮
                    state = 2;

                    byte[] data1 = data.getUserData();
                    // Signed byte: values of 0x80 or more count as below 0x21 in the test further
                    // down.
                    byte temp = data.getVersion();
                    LogUtil.logDebug("SearchingActivity",
                            "displayNewFrame: 协议版本号 protocolVersion = " + temp);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  数据区信息：data="+Arrays.toString(data1));

                    version = new byte[2];
                    System.arraycopy(data1, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  版本号：version="+Arrays.toString(version));

                    modelNumber = new byte[6];
                    System.arraycopy(data1, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  型号：modelNumber="+Arrays.toString(modelNumber));

                    serial = new byte[12];
                    System.arraycopy(data1, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  序列号：serial="+Arrays.toString(serial));

                    openState = new byte[1];
                    System.arraycopy(data1, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  开关状态：state="+HexUtils.bytesToHexPreview(openState));

                    startDate = new byte[6];
                    System.arraycopy(data1, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  启用时间：startDate="+Arrays.toString(startDate));

                    registerInfo= new byte[26];
                    System.arraycopy(data1, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  26字节备案信息：registerInfo="+Arrays.toString(registerInfo));

                    // data1[30] is registerInfo[0]; verifyCode below is registerInfo[1..6].
                    registerState = data1[30];
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  1字节激活状态：registerState="+ registerState);

                    verifyCode=new byte[6];
                    System.arraycopy(data1, 31, verifyCode, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  6字节激活码：registerState="+ Arrays.toString(verifyCode));

                    registerInfoHead=new byte[8];
                    System.arraycopy(data1, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  前8字节备案信息：registerInfo8="+ Arrays.toString(registerInfoHead));

                    // Only protocol 0x21 and above have the activation step; older locks always
                    // get the key request.
                    if(temp >= 0x21){
                        if (registerState != 0x01) { // 未激活，进入激活流程

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame: 进入激活界面");

                            final byte[] frame = {
                                    0x3A, 0x51, 0x00, 0x0A, 0x22, BluetoothLeService.nextSequenceNumber(),
                                    0x54, 0x01, 0x00, 0x0D
                            };

                            // Bound frame.length - 2 is 8, so the XOR covers bytes 4..7 and the
                            // result goes to byte 8.
                            int bcc2 = 0xFF;
                            for (int i = 4; i < frame.length - 2; i++) {
                                bcc2 ^= frame[i];
                            }
                            frame[frame.length - 2] = (byte)bcc2;

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  waitInput :" + HexUtils.bytesToHexPreview(frame));
                            sendCommand(frame);
                            // 213 waits for the activation reply: resend at 2 s, give up at 4 s.
                            state = 213;

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(frame);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity", "run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);
                        } else {
                            final byte[] command = {
                                    0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                                    BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                                    // 第8至31字节由会话密钥覆盖
                                    (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                                    (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                                    0x29, 0x29, 0x29,

                                    0,0,0,0,0,0
                                    ,0x0D
                            };
                            // The key must be exactly 8 bytes; it fills 8..31 three times,
                            // replacing every template byte there.
                            byte[] sessionKey = MainActivity.getSessionKey();
                            if (sessionKey == null || sessionKey.length != 8) {
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }
                            System.arraycopy(sessionKey,0,command,8,8);
                            System.arraycopy(sessionKey,0,command,16,8);
                            System.arraycopy(sessionKey,0,command,24,8);
                            int bcc3 = 0xFF;
                            for (int i = 4; i < command.length - 2; i++) {
                                bcc3 ^= command[i];
                            }
                            command[command.length - 2] = (byte) bcc3;

                            // Split into chunks and sent with sendFrames, which writes the first
                            // two.
                            final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                            LogUtil.logVerbose("SearchingActivity",
                                    "displayNewFrame:  发送8A请求");
                            sendFrames(splitCmds);

                            state = 4;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                        sendFrames(splitCmds);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 4) {
                                                    LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);
                        }
                    }else{
                        // Pre-0x21 protocols take the key request straight away, built the same
                        // way.
                        final byte[] command = {
                                0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                                BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                                // 第8至31字节由会话密钥覆盖
                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                                (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                                0x29, 0x29, 0x29,

                                0,0,0,0,0,0
                                ,0x0D
                        };
                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length != 8) {
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }
                        System.arraycopy(sessionKey,0,command,8,8);
                        System.arraycopy(sessionKey,0,command,16,8);
                        System.arraycopy(sessionKey,0,command,24,8);
                        int bcc3 = 0xFF;
                        for (int i = 4; i < command.length - 2; i++) {
                            bcc3 ^= command[i];
                        }
                        command[command.length - 2] = (byte) bcc3;

                        final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                        sendFrames(splitCmds);

                        state = 4;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                    sendFrames(splitCmds);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 4) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    }



                } else if (data.getFrameLength() == 66
                        && data.getOperationParam() == 0x02) {
                    // Management: state 3 lasts only until the time sync sets 10.
                    state = 3;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    byte[] data1 = data.getUserData();
                    version = new byte[2];
                    System.arraycopy(data1, 0, version, 0, 2);
                    modelNumber = new byte[6];
                    System.arraycopy(data1, 2, modelNumber, 0, 6);
                    serial = new byte[12];
                    System.arraycopy(data1, 8, serial, 0, 12);
                    openState = new byte[1];
                    System.arraycopy(data1, 23, openState, 0, 1);//开关状态
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  开关状态：state="+HexUtils.bytesToHexPreview(openState));

                    // Seven clock bytes: last two year digits, month + 1, day, hour, minute,
                    // second, then weekday with Sunday as 0.
                    Calendar c = Calendar.getInstance();
                    byte[] userData = new byte[]{

                            /* 年 */ByteUtils.toBcdByte(c.get(Calendar.YEAR)%100), /* 月 */ByteUtils
                            .toBcdByte(c.get(Calendar.MONTH) + 1), /* 日 */ByteUtils.toBcdByte(c.get(Calendar.DAY_OF_MONTH)), /*时*/ByteUtils.toBcdByte(c.get(Calendar.HOUR_OF_DAY))
                            , /*分*/ByteUtils.toBcdByte(c.get(Calendar.MINUTE)),/*秒*/ByteUtils.toBcdByte(c.get(Calendar.SECOND)),
                            // 星期
                            (byte) (c.get(Calendar.DAY_OF_WEEK) - 1)
                    };
                    // 17-byte frame (0x11 at byte 3) with parameter 0x40; the clock goes to 8..14.
                    byte[] command1 = new byte[17];
                    command1[0] = 0x3A;
                    command1[1] = 0x51;
                    command1[2] = 0x00;
                    command1[3] = 0x11;
                    command1[4] = 0x20;
                    command1[5] = BluetoothLeService.nextSequenceNumber();
                    command1[6] = 0x53;
                    command1[7] = 0x40;
                    System.arraycopy(userData, 0, command1, 8,userData.length);
                    int bcc4 = 0xFF;
                    for (int i = 4; i < command1.length - 2; i++) {
                        bcc4 ^= command1[i];
                    }
                    command1[command1.length - 2] = (byte) bcc4;
                    // Checksum of 4..14 at byte 15, trailer 0x0D at 16.
                    command1[command1.length - 1] = 0x0D;

                    final byte[] frame = command1;
                    sendCommand(frame);
                    // **进入状态等待下位机回复**
                    state = 10;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(frame);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 10)
                                            finishWithMessage("通信超时，请重试");
                                    }
                                }, 5000);
                            }
                        }
                    }, 2000);
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x03) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    finishWithMessage("请先注册");
                }
            }
        } else if (state == 212 || state == 213) {
            // Reached in states 212 and 213; only replies with operation code 0x54 are handled.
            if (data.getOperationCode() == 0x54) {
                if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x11) {

                    // 收到正确激活码
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    LogUtil.logDebug("SearchingActivity",
                            "displayNewFrame:  门锁当前状态为收到正确激活码");
                    // Activation accepted; the key request goes out after the toast, as in
                    // handleH200sFrame.
                    state = 2;

                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  数据区信息：data="+Arrays.toString(data.getUserData()));
                    final byte[] command = {
                            0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                            BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                            // 第8至31字节由会话密钥覆盖
                            (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                            (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                            0x29, 0x29, 0x29,

                            0,0,0,0,0,0
                            ,0x0D
                    };
                    byte[] sessionKey = MainActivity.getSessionKey();
                    if (sessionKey == null || sessionKey.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }
                    System.arraycopy(sessionKey,0,command,8,8);
                    System.arraycopy(sessionKey,0,command,16,8);
                    System.arraycopy(sessionKey,0,command,24,8);
                    int bcc3 = 0xFF;
                    for (int i = 4; i < command.length - 2; i++) {
                        bcc3 ^= command[i];
                    }
                    command[command.length - 2] = (byte) bcc3;

                    final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  发送8A请求");
                    ToastBuilder.with(SearchingActivity.this)
                            .setType(4).setPosition(0).setBackgroundColor(0xff000000).setDuration(2000
                    ).setDismissListener(new ToastBuilder.ToastDismissListener() {
                        @Override
                        public void onDismiss(ToastBuilder toastBuilder) {
                            sendFrames(splitCmds);
                        }
                    }).show();

                    // State 4 is set before the toast ends; the 4000 ms timer resends about 2 s
                    // after the toast-driven first send.
                    state = 4;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                sendFrames(splitCmds);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 4) {
                                            LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }, 4000);


                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x13) {
                    // 0x13: the lock wants a code, so ActivateActivity opens with request code 5
                    // and state 214.
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    state = 214;
                    // 启动激活界面
                    Intent intent = new Intent(SearchingActivity.this, ActivateActivity.class);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                    startActivityForResult(intent, 5);
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x12) {
                    // The rejection is not acknowledged here before the failure screen opens.
                    finishWithMessage("门锁激活失败，请退出后重试");
                } else {
                    //收到其他状态码
                    finishWithMessage("激活失败，请重试");
                }
            }
        } else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "当前状态是：" + "STEP3_CHECKING_8A");
            if (data.getFrameLength() == 10
                    && data.getOperationCode() == 0x53) {
                // 0x21: the lock dropped this phone's key, so any local record is deleted and the
                // deleted-key screen shown.
                if (data.getOperationParam() == 0x21) {
                    state = 5;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    LockDal lockDal=new LockDal(this);
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                    if (lockDal.delete(bleService.getDeviceAddress())) {
                        if (FileManager.dbFileOperation(this,"backup")<0) {
                            // 备份失败时不作处理
                        }
                    }}
                    // 通知上位机，钥匙已删除
                    Intent intent = new Intent(this, PhoneKeyDeletedActivity.class);
                    startActivity(intent);
                    releaseResources();
                    finish();
                }
            } else if (data.getFrameLength() == 12
                    && data.getOperationCode() == 0x53) {
                // Any 12-length 0x53 reply moves state to 29 before its parameter is checked.
                state = 29;
                LogUtil.logError("SearchingActivity", "收到验证码");
                if (data.getOperationParam() == 0x22) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    byte[] verifyCode = data.getUserData();
                    if (verifyCode != null && verifyCode.length != 0) {
                        // Low nibbles of the first two bytes as hex digits, e.g. 0x31 and 0x0F
                        // give "1 f".
                        String str = Integer.toHexString(verifyCode[0] & 0xF)
                                + " " + Integer.toHexString(verifyCode[1] & 0xF);
                        startSecurityCodeActivity(str);
                    }
                }
            }
        } else if (state == 29) {
            if (data.getFrameLength() == 12
                    && data.getOperationCode() == 0x53) {
                // 0x23: code accepted; the password screen opens with request code 1 and state
                // becomes 6.
                if (data.getOperationParam() == 0x23) {
                    //用户确认了验证码了
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    Intent i1 = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS");
                    sendBroadcast(i1);

                    Intent intent = new Intent(this, SetPasswordActivity.class);

                    startActivityForResult(intent, 1);
                    state = 6;

                } else if (data.getOperationParam() == 0x24) {
                    //用户取消了验证码
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    Intent i = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    i.putExtra("info", "退出验证");
                    sendBroadcast(i);
                    releaseResources();
                    finish();
                }
            }
        } else if (state == 8) {
            if (data.getOperationCode() == 0x53) {
                // 43-length reply with parameter 0x31: two 16-byte blocks plus an index byte at
                // offset 32.
                if (data.getFrameLength() == 43
                        && data.getOperationParam() == 0x31) {
                    state = 9;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    byte[] desKey = new byte[16];
                    byte[] phoneNum = new byte[16];
                    byte[] flag = new byte[1];

                    byte[] data1 = data.getUserData();
                    System.arraycopy(data1, 0, desKey, 0, 16);
                    System.arraycopy(data1, 16, phoneNum, 0, 16);
                    // The index byte is logged in hex before being stored.
                    System.arraycopy(data1, 32, flag, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(flag));

                    String partnerId = bleService.getDeviceAddress();
                    Calendar.getInstance();
                    String keyName = DeviceInfoUtil.getDeviceName();
                    String keyName1 = ByteUtils.bytesToAscii(modelNumber);
                    keyName1 += "门锁";
                    keyName1 += "(" + keyName + ")";
                    // Name as model text plus "门锁" and the device name in brackets; success backs
                    // up the database and shows the result screen.
                    if (new LockDal(this).insertForH300(new LockModel(partnerId, desKey, phoneNum,
                            keyName1, flag, serial, modelNumber, version))) {
                        LogUtil.logDebug("SearchingActivity", "存储成功了");
                        if (FileManager.dbFileOperation(this,"backup")<0) {
                            // 备份失败时不作处理
                        }

                        Intent intent = new Intent(this, RegisterResultActivity.class);
                        intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        intent.putExtra("EXTRA_RESULT", 1);
                        startActivity(intent);
                        releaseResources();
                        finish();


                    } else {
                        LogUtil.logError("SearchingActivity", "存储失败");

                        sendInitCommand(data.getOperationId(), data.getOperationCode());
                        finishWithMessage("注册失败，请重试");
                    }
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x32) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }
        } else if (state == 10) {
            //已激活设备详情
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x41) {
                // Download chain identical to handleH200sFrame's, with a 10 s timer per step.
                state = 11;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x41,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 11) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);

            }
        } else if (state == 11) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x42) {
                state = 12;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x42,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 12) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 12) {

            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x43) {
                state = 13;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x43,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 13) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 13) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x44) {
                state = 0;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x44,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 0) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 0) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x51) {
                // Phone key packets fill secondUserList after the four card packets.
                state = 14;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x51,data1,secondUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 14) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 14) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x52) {
                state = 24;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x52,data1,secondUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 24) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 24) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x61) {
                state = 15;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseLogRecords(data1);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 15) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 15) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x62) {
                // Last log packet: settings from openState are saved before opening
                // InformationActivity.
                state = 16;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseLogRecords(data1);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                Intent i2 = new Intent(this, InformationActivity.class);

                LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + openState[0]);
                // Bit 0 of the switch byte is remote open and bit 1 is voice; values above 3
                // change nothing.
                if (0 == openState[0]) {
                    voiceEnabled = false;
                    remoteOpenEnabled = false;

                    SpUtils.putBoolean(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity","两个全关");
                } else if (1 == openState[0]) {
                    voiceEnabled = false;
                    remoteOpenEnabled = true;

                    SpUtils.putBoolean(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了密码");
                } else if (2 == openState[0]) {
                    voiceEnabled=true;
                    remoteOpenEnabled=false;

                    SpUtils.putBoolean(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了声音");
                } else if (3 == openState[0]) {
                    voiceEnabled=true;
                    remoteOpenEnabled=true;

                    SpUtils.putBoolean(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了两个");
                }

                i2.putExtra("EXTRA_VERSION", version);
                i2.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                i2.putExtra("EXTRA_SERIAL", serial);
                i2.putExtra("EXTRA_LOCKTYPE", lockType);
                startActivityForResult(i2, 2);

            }
        } else if (state == 18) {
            // State 18 from updateKey: 0x11 confirms, 0x10 rejects, both acknowledged.
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x11) {
                state = 20;
                showToast("钥匙信息修改成功！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //成功之后，返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.pushToInformation();
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.pushToInformation();
                    ManageCardForGJActivity.instance.finish();
                }

            } else if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x10) {
                state=19;
                showToast("钥匙信息修改失败！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.finish();
                }
            }
        } else if (state == 21) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x11) {
                state = 23;
                showToast("删除钥匙成功！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                // The own-key flag from deleteKey decides whether the local record goes too.
                if (deleteLocalLock) {
                    LockDal lockDal = new LockDal(this);
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                        if (lockDal.delete(bleService.getDeviceAddress())) {
                            if (FileManager.dbFileOperation(this, "backup") < 0) {
                            }
                        }
                    }
                }
                //成功之后，返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.notifyInformation();
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.notifyInformation();
                    ManageCardForGJActivity.instance.finish();
                }

            } else if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x10) {
                state = 22;
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.finish();
                }
            }

        }
    }

    /**
     * Handles frames for names starting with SEZ1. After state 1, every state except 212 and 213
     * goes to the large middle branch, and 212 or 213 reach the final branch for code-84
     * activation replies. Its download chain adds 0x57 and 0x58 (87, 88) into thirdUserList
     * through states 41 and 42, between the card and phone packets, and the stored lock name uses
     * the current time instead of the device name.
     */
    private void handleH400Frame(BluetoothFrameData frameData){   //指纹二代锁
        LogUtil.logDebug("SearchingActivity","displayNewFrame:  FingerPrint H400");
        LogUtil.logDebug("SearchingActivity","displayNewFrame:  lockType："+SearchingActivity.lockType);
        LogUtil.logVerbose("SearchingActivity","displayNewFrame:  当前手机状态情况="+state);
        if(state==1){
            LogUtil.logDebug("SearchingActivity","displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if(frameData.getOperationCode() == 83){
                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  获得的数据是："+frameData.toString());

                // 查询门锁状态回复
                if(frameData.getFrameLength()==66 && frameData.getOperationParam() == 1){
                    // State 2 is set before acknowledging, so a timer still armed for state 1
                    // finds it changed.
                    state = 2;
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为注册状态");
                    final byte[] userData = frameData.getUserData();
                    // Signed byte: 0x80 or more takes the pre-0x21 branch.
                    byte protocolVersion = frameData.getVersion();
                    LogUtil.logDebug("SearchingActivity","displayNewFrame: 协议版本号 protocolVersion = "+(int) protocolVersion);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  数据区信息：data="+Arrays.toString(userData));

                    //版本号
                    version = new byte[2];
                    System.arraycopy(userData, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  版本号："+"version="+Arrays.toString(version));

                    // 型号
                    modelNumber = new byte[6];
                    System.arraycopy(userData, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  型号："+"modelNumber="+Arrays.toString(modelNumber));

                    // 序列号
                    serial = new byte[12];
                    System.arraycopy(userData, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  序列号："+"serial="+Arrays.toString(serial));

                    // 开关状态
                    openState = new byte[1];
                    System.arraycopy(userData, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  开关状态："+"state="+ HexUtils.bytesToHexPreview(openState));

                    // 启用时间
                    startDate = new byte[6];
                    System.arraycopy(userData, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  启用时间："+"startDate="+Arrays.toString(startDate));

                    // 备案信息
                    registerInfo = new byte[26];
                    System.arraycopy(userData, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  26字节备案信息："+"registerInfo="+Arrays.toString(registerInfo));

                    //备案信息的状态
                    registerState = userData[30];
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  1字节激活状态："+"registerState="+(int) registerState);

                    //备案信息的激活码 6字节
                    verifyCode = new byte[6];
                    System.arraycopy(userData, 31 , verifyCode, 0 , 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  6字节激活码："+"registerState="+Arrays.toString(verifyCode));

                    //备案信息的前8字节
                    registerInfoHead = new byte[8];
                    System.arraycopy(userData, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  前8字节备案信息："+"registerInfo8="+Arrays.toString(registerInfoHead));
                    //这里有区分 根据版本号
                    if (protocolVersion>=33){//包含显示激活界面
                        //有激活状态 registerState==1 已激活  registerState!=1 没激活
                        if(registerState!=1){//没激活
                            LogUtil.logDebug("SearchingActivity","displayNewFrame: 进入激活界面");
                            // 10-byte wait-for-activation frame with operation 0x54 and parameter
                            // 0x01; byte 8 takes the checksum.
                            final byte[] frame = {
                                    0x3A,
                                    0x51,
                                    0x00,
                                    0x0A,
                                    0x22,
                                    BluetoothLeService.nextSequenceNumber(),
                                    0x54,
                                    0x01,
                                    0x00,
                                    0x0D,
                            };
                            int verify = 0xFF;
                            // Bound written as i < 8, the same bytes 4..7 the other handlers
                            // cover.
                            for (int i = 4; i < 8; i++) {
                                verify ^= frame[i];
                            }
                            frame[8] = (byte) verify;
                            LogUtil.logDebug("SearchingActivity","displayNewFrame:  waitInput :"+HexUtils.bytesToHexPreview(frame));
                            sendCommand(frame);
                            state = 213;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(frame);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity","run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);

                        }else {//已激活
                            // 发送8A请求
                            final byte[] frame = {
                                    0x3A,
                                    0x51,
                                    0x00,
                                    0x22,
                                    0x20,
                                    BluetoothLeService.nextSequenceNumber(),
                                    0x53,
                                    0x20,
                                    (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                                    0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                    0x00, 0x14, (byte) 0x92, (byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00,
                                    0x0D,
                            };
                            // The key must be 8 bytes; it replaces every template byte at 8..31.
                            byte[] sessionKey = MainActivity.getSessionKey();
                            if (sessionKey == null || sessionKey.length!=8){
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }

                            System.arraycopy(sessionKey,0,frame,8,8);
                            System.arraycopy(sessionKey,0,frame,16,8);
                            System.arraycopy(sessionKey,0,frame,24,8);

                            int verify = 0xFF;
                            // XOR over bytes 4..31 seeded with 0xFF; the cast keeps the low 8
                            // bits.
                            for (int i = 4; i < 32; i++) {
                                verify ^= frame[i];
                            }
                            frame[32] = (byte) verify;

                            final byte[][] frames = BluetoothFrameData.splitData(frame);

                            LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                            //发送8A
                            sendFrames(frames);
                            state = 4; //检查8A
                            // 2000ms超时等待检查
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity","未收到回应，重新发送8A请求！");
                                        sendFrames(frames);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 4) {
                                                    LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);
                        }
                    }else {
                        // 发送8A请求
                        final byte[] frame = {
                                0x3A,
                                0x51,
                                0x00,
                                0x22,
                                0x20,
                                BluetoothLeService.nextSequenceNumber(),
                                0x53,
                                0x20,
                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                                0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                0x00, 0x14, (byte) 0x92, (byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00,
                                0x0D,
                        };
                        // Pre-0x21 protocols skip activation and send the key request directly.
                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length!=8){
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }

                        System.arraycopy(sessionKey,0,frame,8,8);
                        System.arraycopy(sessionKey,0,frame,16,8);
                        System.arraycopy(sessionKey,0,frame,24,8);

                        int verify = 0xFF;
                        for (int i = 4; i < 32; i++) {
                            verify ^= frame[i];
                        }
                        frame[32] = (byte) verify;

                        final byte[][] frames = BluetoothFrameData.splitData(frame);

                        LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                        //发送8A
                        sendFrames(frames);
                        state = 4; //检查8A
                        // 2000ms超时等待检查
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity","未收到回应，重新发送8A请求！");
                                    sendFrames(frames);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 4) {
                                                LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    }
                }else if (frameData.getFrameLength()==66 && frameData.getOperationParam() == 2){
                    // Management reply: state 3, then the time sync sets 10.
                    state = 3;
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    final byte[] userData = frameData.getUserData();

                    // 版本号
                    version = new byte[2];
                    System.arraycopy(userData, 0, version, 0, 2);

                    // 型号
                    modelNumber = new byte[6];
                    System.arraycopy(userData, 2, modelNumber, 0, 6);

                    // 序列号
                    serial = new byte[12];
                    System.arraycopy(userData, 8, serial, 0, 12);
                    // serial转string
                    try {
                        serialText = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity","initDatas:  serial:  "+serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity","initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }

                    // 开关状态
                    openState = new byte[1];
                    System.arraycopy(userData, 23, openState, 0, 1);
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  开关状态："+"state="+ HexUtils.bytesToHexPreview(openState));

                    // 写入门锁系统时间
                    final byte[] frame = new byte[17];
                    // 17-byte time sync: 0x11 length at byte 3, parameter 0x40 at byte 7, clock at
                    // 8..14, checksum at 15, trailer at 16.
                    frame[0] = 0x3A;
                    frame[1] = 0x51;
                    frame[2] = 0x00;
                    frame[3] = 0x11;
                    frame[4] = 0x20;
                    frame[5] = BluetoothLeService.nextSequenceNumber();
                    frame[6] = 0x53;
                    frame[7] = 0x40;
                    // 系统时间 8-14 年 月 日 时 分 秒 星期
                    Calendar cal = Calendar.getInstance();
                    // Two-digit year; Calendar.DATE below is the same field as DAY_OF_MONTH.
                    int year = cal.get(Calendar.YEAR) % 100;

                    // BCD编码年
                    frame[8] = ByteUtils.toBcdByte(year);
                    int month = cal.get(Calendar.MONTH) + 1;

                    // BCD编码月
                    frame[9] = ByteUtils.toBcdByte(month);

                    // BCD编码日
                    frame[10] = ByteUtils.toBcdByte(cal.get(Calendar.DATE));

                    // BCD编码时
                    frame[11] = ByteUtils.toBcdByte(cal.get(Calendar.HOUR_OF_DAY));

                    // BCD编码分
                    frame[12] = ByteUtils.toBcdByte(cal.get(Calendar.MINUTE));
                    // BCD编码秒
                    frame[13] = ByteUtils.toBcdByte(cal.get(Calendar.SECOND));

                    // Sunday = 1 in Calendar, so subtracting 1 gives 0 for Sunday and 6 for
                    // Saturday.
                    frame[14] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1); // 对应设备的星期值

                    // XOR over bytes 4..14 seeded with 0xFF, stored at byte 15.
                    int verify = 0xFF;
                    for (int i = 4; i < 15; i++) {
                        verify ^= frame[i];
                    }

                    frame[15] = (byte) verify;
                    frame[16] = 0x0D;

                    sendCommand(frame);
                    // State 10 waits for the first card packet: resend at 2 s, give up 5 s later.
                    state = 10;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(frame);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 10) {
                                            finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 5000);
                        }
                    }
                }, 2000);

                }else if(frameData.getFrameLength()==10 && frameData.getOperationParam() ==3){
                    // A 10-length reply with parameter 3: acknowledged, then the session ends
                    // asking to register first.
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    finishWithMessage("请先注册");

                }

            }

        } else if (state != 212 && state != 213) {
            // Every state except 212 and 213 lands here, including states such as 6 or 9 that
            // match none of the inner tests, where the frame is dropped.
            if (state == 4) { // 检查8A
                LogUtil.logDebug("SearchingActivity","当前状态是：STEP3_CHECKING_8A");
                // 查询8A回复
                if(frameData.getFrameLength()==10 && frameData.getOperationCode()==83) {
                    // 33 is 0x21, the lock's report that this phone's key was deleted.
                    if(frameData.getOperationParam() == 33){
                        state = 5;
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        LockDal lockDal = new LockDal(SearchingActivity.this);
                        if(lockDal.exists(bleService.getDeviceAddress())){
                            boolean bResult = lockDal.delete(bleService.getDeviceAddress());
                            if(bResult){
                                // 备份数据库，失败不处理
                                FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            }
                        }

                        Intent intent = new Intent(SearchingActivity.this, PhoneKeyDeletedActivity.class);
                        startActivity(intent);
                        releaseResources();
                        finish();

                    }
                }else if (frameData.getFrameLength()==12 && frameData.getOperationCode()==83){
                    // 29 is set for any 12-length 0x53 reply; only parameter 34 (0x22) shows the
                    // code.
                    state = 29;
                    if (frameData.getOperationParam() == 34) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        final byte[] userData = frameData.getUserData();
                        if (userData != null && userData.length != 0) {
                            // Low nibbles of the first two bytes as hex: 0x04 and 0x2B give "4 b".
                            String info = Integer.toHexString(userData[0] & 0x0f) + " " + Integer.toHexString(userData[1] & 0x0f);
                            startSecurityCodeActivity(info);
                        }
                    }
                }

            } else if (state == 29) {
                // 超级管理员密码比较结果
                if (frameData.getFrameLength() == 12 && frameData.getOperationCode() == 83) {
                    // 35 (0x23) is a passed code check, 36 (0x24) ends verification.
                    if (frameData.getOperationParam() == 35) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS");
                        sendBroadcast(intent);

                        // The password screen's result comes back with request code 1.
                        intent = new Intent(SearchingActivity.this, SetPasswordActivity.class);
                        startActivityForResult(intent, 1);
                        state = 6;
                    } else if (frameData.getOperationParam() == 36) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                        intent.putExtra("info","退出验证");
                        sendBroadcast(intent);
                        releaseResources();
                        finish();
                    }
                }

            } else if (state == 8) {
                if (frameData.getOperationCode() == 83) {
                    // 43-length reply with parameter 49 (0x31) carries two 16-byte blocks and an
                    // index byte at offset 32.
                    if (frameData.getFrameLength() == 43 && frameData.getOperationParam() == 49) {
                        state = 9;
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        byte[] firstBlock = new byte[16];
                        byte[] secondBlock = new byte[16];
                        byte[] phoneIndex = new byte[1];
                        byte[] userData = frameData.getUserData();
                        System.arraycopy(userData, 0, firstBlock, 0, 16);
                        System.arraycopy(userData, 16, secondBlock, 0, 16);
                        System.arraycopy(userData, 32, phoneIndex, 0, 1);
                        LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(phoneIndex));
                        String address = bleService.getDeviceAddress();
                        Calendar.getInstance();
                        // This handler puts DeviceInfoUtil.getCurrentTime in the brackets of the
                        // stored name, where the others use the device name.
                        String timeStr = DeviceInfoUtil.getCurrentTime();
                        String lockName = ByteUtils.bytesToAscii(modelNumber) + "门锁";
                        String lockTitle = lockName + "(" + timeStr + ")";
                        if (new LockDal(SearchingActivity.this).insertForH300(
                                new LockModel(address, firstBlock, secondBlock, lockTitle, phoneIndex, serial, modelNumber, version))) {
                            LogUtil.logDebug("SearchingActivity", "存储成功了");
                            // 备份数据库，失败不处理
                            FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            Intent intent = new Intent(SearchingActivity.this, RegisterResultActivity.class);
                            intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                            intent.putExtra("EXTRA_RESULT", 1);
                            startActivity(intent);
                            releaseResources();
                            finish();
                        } else {
                            LogUtil.logError("SearchingActivity", "存储失败");
                            sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                            finishWithMessage("注册失败，请重试");
                        }
                    } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 50) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                    }
                }

            } else if (state == 10) {
                // Download chain: 65 and 66 into firstUserList, then 87 and 88 into thirdUserList,
                // then 81, 82, 97, 98 as in the other handlers.
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 65) {
                    state = 11;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 65, userData, firstUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 11) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);

                }

            } else if (state == 11) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 66) {
                    state = 12;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 66, userData, firstUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 12) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 12) {
                // 87 (0x57) moves state to 41 and starts filling thirdUserList.
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 87) {
                    state = 41;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 87, userData, thirdUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 41) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 41) {
                // 88 (0x58) moves to 42; its timer checks 42.
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 88) {
                    state = 42;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 88, userData, thirdUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 42) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 42) {
                // From 42 the chain rejoins the shared order with the first phone key packet 81
                // (0x51).
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 81) {
                    state = 14;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 81, userData, secondUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 14) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 14) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 82) {
                    state = 24;

                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 82, userData, secondUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 24) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }
            } else if (state == 24) {
                // Logs come after all key packets because record names are resolved against the
                // three filled lists.
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 97) {
                    state = 15;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseLogRecords(userData);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 15) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 15) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 98) {
                    // Last packet: settings are saved and the information screen opens with
                    // request code 2.
                    state = 16;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseLogRecords(userData);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    Intent intent = new Intent(SearchingActivity.this, InformationActivity.class);

                    LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + (int) openState[0]);
                    // Switch byte: bit 0 remote open, bit 1 voice; values above 3 leave the
                    // settings untouched.
                    if (openState[0] == 0) {
                        voiceEnabled = false;
                        remoteOpenEnabled = false;
                        //将值保存到sp里面
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                        LogUtil.logDebug("SearchingActivity", "两个全关");
                    } else if (1 == openState[0]) {
                        voiceEnabled = false;
                        remoteOpenEnabled = true;
                        //将值保存到sp里面
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                        LogUtil.logDebug("SearchingActivity", "打开了密码");
                    } else if (2 == openState[0]) {
                        voiceEnabled = true;
                        remoteOpenEnabled = false;
                        //将值保存到sp里面
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                        LogUtil.logDebug("SearchingActivity", "打开了声音");
                    } else if (3 == openState[0]) {
                        voiceEnabled = true;
                        remoteOpenEnabled = true;
                        //将值保存到sp里面
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                        LogUtil.logDebug("SearchingActivity", "打开了两个");
                    }


                    intent.putExtra("EXTRA_VERSION", version);
                    intent.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                    intent.putExtra("EXTRA_SERIAL", serial);
                    intent.putExtra("EXTRA_LOCKTYPE",SearchingActivity.lockType);
                    startActivityForResult(intent, 2);
                }

            } else if (state == 18) {
                // 修改钥匙信息回复
                if (frameData.getOperationCode() == 83) {
                    // 17 (0x11) confirms an edit from updateKey, 16 (0x10) rejects it.
                    if (frameData.getOperationParam() == 17) {
                        state = 20;
                        showToast("钥匙信息修改成功！");
                        sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                        if(ManageCardActivity.instance != null){
                            ManageCardActivity.instance.pushToInformation();
                            ManageCardActivity.instance.finish();
                        }
                        if(ManageCardForGJActivity.instance != null){
                            ManageCardForGJActivity.instance.pushToInformation();
                            ManageCardForGJActivity.instance.finish();
                        }
                    } else if (frameData.getOperationParam() == 16) {
                        state = 19;
                        showToast("钥匙信息修改失败！");
                        sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                        if(ManageCardActivity.instance != null){
                            ManageCardActivity.instance.finish();
                        }
                        if(ManageCardForGJActivity.instance != null){
                            ManageCardForGJActivity.instance.finish();
                        }
                    }
                }

            } else if (state == 21 && frameData.getOperationCode() == 83) {
                // 删除钥匙回复
                if (frameData.getOperationParam() == 17) {
                    // 21 with 17: deletion confirmed; the own-key flag decides about the local
                    // record.
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    if(deleteLocalLock){ // 删除本地数据
                        LockDal lockDal = new LockDal(SearchingActivity.this);
                        if (lockDal.exists(bleService.getDeviceAddress())) {
                            boolean bResult = lockDal.delete(bleService.getDeviceAddress());
                            if (bResult) {
                                // 数据库备份，失败不处理
                                FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            }
                        }
                    }
                    if(ManageCardActivity.instance != null){
                        ManageCardActivity.instance.notifyInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if(ManageCardForGJActivity.instance != null){
                        ManageCardForGJActivity.instance.notifyInformation();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frameData.getOperationParam() == 16) {
                    state = 22;
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    if(ManageCardActivity.instance != null){
                        ManageCardActivity.instance.finish();
                    }
                    if(ManageCardForGJActivity.instance != null){
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }

        } else if (frameData.getOperationCode() == 84) { // 等待激活的回复
            // Reached only in states 212 and 213; parameter 17 (0x11) means activation accepted.
            if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 17) {
                sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为收到正确激活码");
                state = 2;
                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  数据区信息：data="+Arrays.toString(frameData.getUserData()));
                // 发送8A请求
                final byte[] frame = {
                        0x3A,
                        0x51,
                        0x00,
                        0x22,
                        0x20,
                        BluetoothLeService.nextSequenceNumber(),
                        0x53,
                        0x20,
                        (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                        0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                        0x00, 0x14, (byte) 0x92,(byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,0x00,0x00,
                        0x0D,
                };
                // The key fills 8..31 three times; checksum over 4..31 at 32.
                byte[] sessionKey = MainActivity.getSessionKey();
                if (sessionKey == null || sessionKey.length!=8){
                    finishWithMessage("无法注册门锁，8A读取失败");
                    return;
                }
                System.arraycopy(sessionKey,0,frame,8,8);
                System.arraycopy(sessionKey,0,frame,16,8);
                System.arraycopy(sessionKey,0,frame,24,8);

                int verify = 0xFF;
                for (int i = 4; i < 32; i++) {
                    verify ^= frame[i];
                }
                frame[32] = (byte) verify;

                final byte[][] frames = BluetoothFrameData.splitData(frame);

                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                // 弹出toast，消失后发送8A
                ToastBuilder.with(this)
                        .setPosition(4)
                        .setBackgroundColor(Color.BLACK)
                        .setDuration(2000)
                        .setDismissListener(new ToastBuilder.ToastDismissListener() {
                            @Override
                            public void onDismiss(ToastBuilder toast) {
                                LogUtil.logError("SearchingActivity", "onDisappear: 触发toast消失");
                                sendFrames(frames);
                            }
                        })
                        .show();
                // 4 is set while the first send waits for the toast; the 4000 ms timer resends
                // about 2 s after that send, then gives up 2 s later.
                state = 4; //检查8A
                // 4000ms超时等待检查
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 4) {
                            LogUtil.logError("SearchingActivity","未收到回应，重新发送8A请求！");
                            sendFrames(frames);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                        finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 2000);
                        }
                    }
                }, 4000);

            } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 19) {
                // 19 (0x13): the lock wants a code, so ActivateActivity opens with request code 5.
                sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                state = 214;
                Intent intent = new Intent(SearchingActivity.this, ActivateActivity.class);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                startActivityForResult(intent, 5);
            } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 18) {
                // 18 (0x12) means a wrong code; it is not acknowledged before the failure screen.
                finishWithMessage("门锁激活失败，请退出后重试");
            }else {
                // Any other code-84 reply ends the session.
                finishWithMessage("激活失败，请重试");
            }
        }

    }


    // Handles an incoming Bluetooth frame: reads its operation code and parameter, moves the
    // communication state machine forward, and updates the stored lock data or shows a result.
    private void handleH200ZFrame(BluetoothFrameData frame) {
        // Used for both SEZ2 and SEZ3 names. Its steps match handleH400Frame, including the 0x57
        // and 0x58 packets into thirdUserList, but states are tested in one flat chain. Lengths
        // are compared with byte casts such as (byte) 0x42; since every such value is below 0x80,
        // each equals the plain number, 66 here.
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  H200Z");
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  lockType：" + lockType);
        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);


        if (state == 1) {
            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if (frame.getOperationCode() == 0x53) {
                LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  获得的数据是：" + frame.toString());
                // 0x42 is 66: a status reply in registration mode when the parameter is 0x01.
                if (frame.getFrameLength() == 0x42 && frame.getOperationParam() == (byte) 0x01) {

                    state = 2;
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为注册状态");
                    // 注册状态
                    byte[] data = frame.getUserData();

                    /*
                       解析出门锁硬件通信协议
                     */
                    byte lockPtotocolVersion = frame.getVersion();
                    // Signed byte: 0x80 or more takes the pre-0x21 branch.
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame: 协议版本号 protocolVersion = " + lockPtotocolVersion);

                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  数据区信息：data=" + Arrays.toString(data));


                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  版本号：version=" + Arrays.toString(version));
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  型号：modelNumber="
                            + Arrays.toString(modelNumber));
                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  序列号：serial=" + Arrays.toString(serial));
                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  开关状态：state=" + HexUtils
                            .bytesToHexPreview(openState));
                    startDate = new byte[6];
                    System.arraycopy(data, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  启用时间：startDate=" + Arrays.toString(startDate));
                    registerInfo = new byte[26];
                    System.arraycopy(data, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  26字节备案信息：registerInfo="
                            + Arrays.toString(registerInfo));
                    // data[30] is registerInfo[0]; verifyCode is registerInfo[1..6].
                    registerState = data[30];
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  1字节激活状态：registerState="
                            + registerState);
                    verifyCode = new byte[6];
                    System.arraycopy(data, 31, verifyCode, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  6字节激活码：registerState="
                            + Arrays.toString(verifyCode));


                    registerInfoHead = new byte[8];
                    System.arraycopy(data, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  前8字节备案信息：registerInfo8="
                            + Arrays.toString(registerInfoHead));


                    // From 0x21 on, a registerState other than 0x01 needs activation first.
                    if (lockPtotocolVersion >= 0x21) {
                        //进入是否等待激活界面
                        if (registerState != 0x01) {
                            LogUtil.logDebug("SearchingActivity", "displayNewFrame: 进入激活界面");


                            // 10-byte wait request: operation 0x54 at byte 6, parameter 0x01 at 7,
                            // checksum at 8, trailer at 9.
                            byte[] waitInput = new byte[10];
                            waitInput[0] = (byte) 0x3A;
                            waitInput[1] = (byte) 0x51;
                            waitInput[2] = 0;
                            waitInput[3] = 10;

                            waitInput[4] = (byte) 0x22;
                            waitInput[5] = BluetoothLeService.nextSequenceNumber();
                            waitInput[6] = (byte) 0x54;
                            waitInput[7] = 0x01;

                            waitInput[8] = 0x00;
                            waitInput[9] = 0x0D;

                            // XOR over bytes 4..7 seeded with 0xFF.
                            int crc = 0xFF;

                            for (int i = 4; i < 8; i++) {
                                crc = crc ^ waitInput[i];
                            }

                            waitInput[8] = (byte) crc;

                            final byte[] command = waitInput;

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  waitInput :" + HexUtils
                                    .bytesToHexPreview(waitInput));
                            // 213 is set after the send; the timers resend at 2 s and fail at 4 s.
                            sendCommand(command);

                            state = 213;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(command);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity",
                                                            "run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);


                        } else {


                            // 注册状态
                            byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                                    (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                                    (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                                    (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                                    (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                                    (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                                    (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                    (byte) 0x0D};

                            // The key replaces all of 8..31; a wrong-length key ends the session.
                            byte[] sessionKey = MainActivity.getSessionKey();
                            if (sessionKey == null || sessionKey.length != 8) {
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }
                            System.arraycopy(sessionKey, 0, step1, 8, 8);
                            System.arraycopy(sessionKey, 0, step1, 16, 8);
                            System.arraycopy(sessionKey, 0, step1, 24, 8);

                            /*
                              计算校验码
                            */
                            int crc = 0xFF;

                            // XOR over 4..31 into byte 32; the int is cut to its low 8 bits.
                            for (int i = 4; i < 32; i++) {
                                crc = crc ^ step1[i];
                            }

                            step1[32] = (byte) crc;


                            // Split and sent as two chunks by sendFrames.
                            final byte[][] framesData = BluetoothFrameData.splitData(step1);
                            LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));
                            sendFrames(framesData);


                            state = 4;
                            // 发送完之后，2s未收到回应则重发一次
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                        sendFrames(framesData);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (state == 4) {
                                                    LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);

                                    }

                                }
                            }, 2000);
                        }
                    } else {

                        // 注册状态
                        byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                                (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                                (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                                (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                                (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                                (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                                (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                (byte) 0x0D};

                        // Pre-0x21 branch: same key request without activation.
                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length != 8) {
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }
                        System.arraycopy(sessionKey, 0, step1, 8, 8);
                        System.arraycopy(sessionKey, 0, step1, 16, 8);
                        System.arraycopy(sessionKey, 0, step1, 24, 8);

                        /*
                          计算校验码
                        */
                        int crc = 0xFF;

                        for (int i = 4; i < 32; i++) {
                            crc = crc ^ step1[i];
                        }

                        step1[32] = (byte) crc;


                        final byte[][] framesData = BluetoothFrameData.splitData(step1);
                        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));
                        sendFrames(framesData);


                        state = 4;
                        // 发送完之后，2s未收到回应则重发一次
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                    sendFrames(framesData);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (state == 4) {
                                                LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);

                                }

                            }
                        }, 2000);
                    }
                } else if (frame.getFrameLength() == (byte) 0x42 && frame.getOperationParam() == (byte) 0x02) {
                    // 未注册状态
                    state = 3;
                    // Management reply: acknowledged, fields parsed, then the time sync.
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    byte[] data = frame.getUserData(); // 数据区

                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    try {
                        serialText = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity", "initDatas:  serial:  " + serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity", "initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }
                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  开关状态：state=" + HexUtils.bytesToHexPreview(openState));


                    // 17-byte time sync with length 17 at byte 3 and parameter 0x40 at byte 7.
                    byte[] step = new byte[17];
                    step[0] = (byte) 0x3A;
                    step[1] = (byte) 0x51;
                    step[2] = 0;
                    step[3] = 17;

                    step[4] = (byte) 0x20;
                    step[5] = BluetoothLeService.nextSequenceNumber();
                    step[6] = (byte) 0x53;
                    step[7] = (byte) 0x40;

                    final Calendar rightNow = Calendar.getInstance();
                    // rightNow.YEAR reads the static Calendar constant through the instance, the
                    // same value as Calendar.YEAR.
                    step[8] = ByteUtils.toBcdByte(rightNow.get(rightNow.YEAR) % 100);
                    step[9] = ByteUtils.toBcdByte(rightNow.get(rightNow.MONTH) + 1);
                    step[10] = ByteUtils.toBcdByte(rightNow.get(rightNow.DAY_OF_MONTH));
                    step[11] = ByteUtils.toBcdByte(rightNow.get(rightNow.HOUR_OF_DAY));
                    step[12] = ByteUtils.toBcdByte(rightNow.get(rightNow.MINUTE));
                    step[13] = ByteUtils.toBcdByte(rightNow.get(rightNow.SECOND));
                    step[14] = (byte) (rightNow.get(rightNow.DAY_OF_WEEK) - 1); // 使用周日为 0


                    // XOR over 4..14 into 15; trailer at 16.
                    int crc = 0xFF;
                    for (int i = 4; i < 15; i++) {
                        crc = crc ^ step[i];
                    }
                    step[15] = (byte) crc;
                    step[16] = 0x0D;
                    final byte[] command = step;

                    sendCommand(command);

                    // 10 waits for packet 0x41: resend at 2 s, fail 5 s later.
                    state = 10;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(command);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 10) {
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    }, 2000);
                } else if (frame.getFrameLength() == (byte) 0x0A && frame.getOperationParam() == (byte) 0x03) {
                    // 0x0A with 0x03: nothing to manage, so the session ends asking to register
                    // first.
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    finishWithMessage("请先注册");
                }
            }
        } else if (state == 213 || state == 212) {

            // States 212 and 213 expect operation code 0x54; other codes are ignored.
            if (frame.getOperationCode() == (byte) 0x54) {
                if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x11) {
                    // 门锁当前状态为收到正确的激活码
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为收到正确激活码");
                    state = 2;
                    byte[] data = frame.getUserData(); // 数据区

                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  数据区信息：data=" + Arrays.toString(data));

                    // 发送注册请求
                    byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                            (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                            (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                            (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                            (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                            (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                            (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x0D};

                    // Key request built as in registration after activation succeeds.
                    byte[] sessionKey = MainActivity.getSessionKey();
                    if (sessionKey == null || sessionKey.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }
                    System.arraycopy(sessionKey, 0, step1, 8, 8);
                    System.arraycopy(sessionKey, 0, step1, 16, 8);
                    System.arraycopy(sessionKey, 0, step1, 24, 8);

                    /*
                      计算校验码
                    */
                    int crc = 0xFF;

                    for (int i = 4; i < 32; i++) {
                        crc = crc ^ step1[i];
                    }

                    step1[32] = (byte) crc;

                    final byte[][] framesData = BluetoothFrameData.splitData(step1);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));


                    // 提示消失后再发送注册请求
                    ToastBuilder.with(this).setType(4).setPosition(0).setBackgroundColor(Color.BLACK).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                        @Override
                        public void onDismiss(ToastBuilder toastBuilder) {
                            LogUtil.logError("SearchingActivity", "onDisappear: 触发toast消失");
                            sendFrames(framesData);
                        }
                    }).show();
                    // State 4 is set before the toast ends; the 4000 ms timer resends about 2 s
                    // after the first send.
                    state = 4;


                    // 4s未收到回应则重发一次
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                sendFrames(framesData);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (state == 4) {
                                            LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 2000);

                            }

                        }
                    }, 4000);


                } else if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x13) {
                    // 0x13: the lock asks for a code; ActivateActivity gets serial, verify code
                    // and start date.
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    state = 214;

                    Intent activateIntent = new Intent(this, ActivateActivity.class);
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                    startActivityForResult(activateIntent,
                            5);

                } else if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x12) {
                    // 0x12 is not acknowledged before the failure screen.
                    finishWithMessage("门锁激活失败，请退出后重试");
                } else {
                    finishWithMessage("激活失败，请重试");
                }

            }
        } else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "当前状态是：STEP3_CHECKING_8A");

            // 0x0A length with 0x21: this phone's key was removed on the lock.
            if (frame.getFrameLength() == 0x0A && frame.getOperationCode() == (byte) 0x53) {
                if (frame.getOperationParam() == (byte) 0x21) {
                    state = 5;
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());

                    // 清除数据库
                    LockDal lockDal = new LockDal(this);
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                        if (lockDal.delete(bleService.getDeviceAddress())) {
                            if (FileManager.dbFileOperation(this, "backup") < 0) {
                            }
                        }

                    }
                    Intent resultIntent = new Intent(this, PhoneKeyDeletedActivity.class);
                    startActivity(resultIntent);
                    releaseResources();
                    finish();
                }
            } else if (frame.getFrameLength() == (byte) 0x0C && frame.getOperationCode() == (byte) 0x53) {

                // 29 is set for any 0x0C reply before its parameter is checked.
                state = 29;
                if (frame.getOperationParam() == (byte) 0x22) {
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    // 欲修改密码
                    byte[] data = frame.getUserData();
                    if (data != null && data.length != 0) {
                        startSecurityCodeActivity(
                                Integer.toHexString(data[0] & 0x0F)
                                        + " " + Integer.toHexString(data[1] & 0x0F));
                    }
                }


            }


            /*
            安全验证
             */
        } else if (state == 29) {
            // 0x23 opens the password screen; 0x24 sends the break broadcast and closes.
            if (frame.getFrameLength() == 0x0C && frame.getOperationCode() == (byte) 0x53) {
                if (frame.getOperationParam() == (byte) 0x23) {
                    // 密码比较成功
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    sendBroadcast(new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));
                    startActivityForResult(new Intent(this,
                                    SetPasswordActivity.class),
                            1);
                    state = 6;
                } else if (frame.getOperationParam() == (byte) 0x24) {
                    // 密码比较失败，终止重输过程
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    intent.putExtra("info", "退出验证");
                    sendBroadcast(intent);
                    releaseResources();
                    finish();
                }
            }
        } else if (state == 8) {
            if (frame.getOperationCode() == (byte) 0x53) {
                // 0x2b is 43: two 16-byte blocks and an index byte at payload offset 32.
                if (frame.getFrameLength() == (byte) 0x2b && frame.getOperationParam() == (byte) 0x31) {
                    // 上传钥匙信息
                    state = 9;
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    byte[] key8A = new byte[16];
                    byte[] key8B = new byte[16];

                    byte[] index = new byte[1];
                    byte[] data = frame.getUserData();
                    System.arraycopy(data, 0, key8A, 0, 16);
                    System.arraycopy(data, 16, key8B, 0, 16);
                    System.arraycopy(data, 32, index, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(index));


                    // The device address is the key for the stored record and later lookups.
                    String lockAddress = bleService.getDeviceAddress();
                    Calendar.getInstance();


                    String deviceName = DeviceInfoUtil.getDeviceName();

                    String modelNumberString = ByteUtils.bytesToAscii(modelNumber) + "门锁";
                    String productSerial = modelNumberString + "(" + deviceName + ")";


                    // The model keeps serial, model and version captured from the status reply.
                    LockModel model = new LockModel(lockAddress, key8A, key8B, productSerial, index, serial, modelNumber, version);
                    LockDal dal = new LockDal(this);
                    if (dal.insertForH300(model)) {
                        LogUtil.logDebug("SearchingActivity", "存储成功了");
                        if (FileManager.dbFileOperation(this, "backup") < 0) {
                        }
                        //  跳转注册结果界面
                        Intent resultIntent = new Intent(this, RegisterResultActivity.class);
                        resultIntent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        resultIntent.putExtra("EXTRA_RESULT",
                                1);
                        startActivity(resultIntent);

                        releaseResources();
                        finish();
                    } else {
                        LogUtil.logError("SearchingActivity", "存储失败");
                        sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                        finishWithMessage("注册失败，请重试");
                    }


                } else if (frame.getFrameLength() == 0x0A && frame.getOperationParam() == (byte) 0x32) {
                    // 钥匙添加失败
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }
        } else if (state == 10) {
            // Download chain: 0x41, 0x42 into firstUserList, 0x57, 0x58 into thirdUserList, 0x51,
            // 0x52 into secondUserList, then 0x61, 0x62 logs.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x41) {
                state = 11;


                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x41, data, firstUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());

                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 11) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 11) {
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x42) {
                state = 12;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x42, data, firstUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 12) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 12) {
            // 0x57 moves state to 41.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x57) {
                state = 41;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x57, data, thirdUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 41) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 41) {
            // 0x58 moves state to 42.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x58) {
                state = 42;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x58, data, thirdUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 42) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 42) {
            // From 42 the chain continues with phone key packet 0x51.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x51) {
                state = 14;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x51, data, secondUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 14) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 14) {
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x52) {
                state = 24;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x52, data, secondUserList);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 24) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 24) {
            // Log packets come last so user names can be found in all three lists.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x61) {
                state = 15;
                byte[] data = frame.getUserData();
                if (data != null) {
                    // 解析开锁日志
                    parseLogRecords(data);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());

                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 15) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 15) {
            // Last packet: no further timer, settings saved, information screen opened.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x62) {
                state = 16;
                byte[] data = frame.getUserData();
                if (data != null) {
                    // 解析开锁日志
                    parseLogRecords(data);
                }
                sendInitCommand(frame.getOperationId(), frame.getOperationCode());

                // 进入操作界面
                Intent informationIntent = new Intent(this, InformationActivity.class);

                //设置两个开关的状态
                LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + openState[0]);


                // Bit 0 remote open, bit 1 voice; values above 3 change nothing.
                if (0 == openState[0]) {
                    this.voiceEnabled = false;
                    this.remoteOpenEnabled = false;

                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "两个全关");
                } else if (1 == openState[0]) {
                    this.voiceEnabled = false;
                    this.remoteOpenEnabled = true;

                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了密码");

                } else if (2 == openState[0]) {
                    this.voiceEnabled = true;
                    this.remoteOpenEnabled = false;

                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了声音");
                } else if (3 == openState[0]) {
                    this.voiceEnabled = true;
                    this.remoteOpenEnabled = true;

                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了两个");
                }


                informationIntent.putExtra("EXTRA_VERSION", version);
                informationIntent.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                informationIntent.putExtra("EXTRA_SERIAL", serial);
                informationIntent.putExtra("EXTRA_LOCKTYPE", lockType);
                startActivityForResult(informationIntent, 2);
            }
        } else if (state == 18) {
            // 0x11 confirms an edit, 0x10 rejects it; both are acknowledged.
            if (frame.getOperationCode() == 0x53) {
                if (frame.getOperationParam() == 0x11) {
                    // 修改密码成功
                    state = 20;
                    showToast("钥匙信息修改成功！");
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.pushToInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.pushToInformation();
                        ManageCardForGJActivity.instance.finish();
                    }

                } else if (frame.getOperationParam() == 0x10) {
                    // 修改密码失败
                    state = 19;
                    showToast("钥匙信息修改失败！");
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        } else if (state == 21) {
            // 0x11 confirms a deletion; 0x10 reports failure and closes the management screen.
            if (frame.getOperationCode() == 0x53) {
                if (frame.getOperationParam() == 0x11) {
                    // 清空密码成功
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    // 本地数据库中删除密码
                    if (deleteLocalLock) {
                        LockDal dal = new LockDal(this);
                        if (dal.exists(bleService.getDeviceAddress())) {

                            if (dal.delete(bleService.getDeviceAddress())) {
                                if (FileManager.dbFileOperation(this, "backup") < 0) {
                                }
                            }
                        }
                    }
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.notifyInformation();
                        ManageCardActivity.instance.finish();
                    }

                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.notifyInformation();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frame.getOperationParam() == 0x10) {
                    state = 22;
                    sendInitCommand(frame.getOperationId(), frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        }
    }


    /**
     * 在三个用户列表中按用户ID查找姓名，找不到时返回null
     */
    public String getUserNameById(byte[] user_id_bytes) {
        // Lists are searched in the order first, second, third, and the first matching id wins, so
        // an id present in two lists resolves to the name in the earlier one. Arrays.equals
        // compares length and content, so an id of another length never matches.
        for (UserInfoModel userInfo : firstUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        for (UserInfoModel userInfo : secondUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        for (UserInfoModel userInfo : thirdUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        return null;
    }

    /**
     * 解析开锁记录，首字节为记录条数，每条记录16字节
     * @param body
     */
    private void parseLogRecords(byte[] body) {
        // A null body is ignored; nothing is added to logList.
        if (body != null) {
            int logCount = body[0] & 0xFF;
            // The count must be non-zero and equal (length - 1) / 16 with integer division: a
            // 33-byte body passes with count 2, as would 34 bytes, whose extra byte is ignored.
            // Any mismatch drops the whole packet silently.
            if (logCount > 0 && logCount == (body.length - 1) / 16) {
                // These buffers are reused for every record; that works because getUserNameById
                // only compares the id and the date is turned into strings before the next pass
                // overwrites them.
                byte[] logRecord = new byte[16], logDate = new byte[5], user_id_bytes = new byte[8];
                byte log_status;
                String strEvent;
                String strLog_date;
                String strUserName = null;// 开锁用户姓名
                for (int i = 0; i < logCount; i++) {
                    System.arraycopy(body, 1 + i * 16, logRecord, 0,
                            16);
                    // Record layout: byte 0 event code, byte 1 not read, bytes 2..6 date and time,
                    // bytes 7..14 user id, byte 15 not read.
                    log_status = logRecord[0];
                    System.arraycopy(logRecord, 2, logDate, 0, 5);
                    System.arraycopy(logRecord, 7, user_id_bytes, 0, 8);
                    strUserName = getUserNameById(user_id_bytes);
                    LogUtil.logDebug(TAG, "strUserName:  " + strUserName);
                    // A record whose user id is in none of the lists, or whose event code
                    // getStrEventFromCode does not know, is left out.
                    if (strUserName != null) {
                        strEvent = LogInfoModel
                                .getStrEventFromCode(log_status);
                        LogUtil.logDebug(TAG, "strEvent:  " + strEvent);
                        if (strEvent != null) {
                            // Two digits per byte from its high and low nibbles: "20" plus the
                            // year digits, then month and day joined by "-".
                            strLog_date = "20"
                                    + ByteUtils.highNibble(logDate[0])
                                    + ByteUtils.lowNibble(logDate[0])
                                    + "-"
                                    + ByteUtils.highNibble(logDate[1])
                                    + ByteUtils.lowNibble(logDate[1])
                                    + "-"
                                    + ByteUtils.highNibble(logDate[2])
                                    + ByteUtils.lowNibble(logDate[2]);
                            // Hour and minute joined by ":". String.valueOf makes the expression
                            // text from its first term, so the nibble values are concatenated
                            // rather than added as numbers.
                            String strStartDay = String.valueOf(ByteUtils
                                    .highNibble(logDate[3]))
                                    + ByteUtils.lowNibble(logDate[3])
                                    + ":"
                                    + ByteUtils.highNibble(logDate[4])
                                    + ByteUtils.lowNibble(logDate[4]);
                            // One LogInfoModel per kept record, appended in packet order; getLogs
                            // sorts later.
                            LogInfoModel loginfo = new LogInfoModel(
                                    strLog_date, strStartDay, strUserName,
                                    strEvent);
                            logList.add(loginfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析用户信息，每条记录32字节
     * @param packageId
     * @param body
     * @param userList
     */
    private void parseUserRecords(byte packageId, byte[] body, List<UserInfoModel> userList){
        // Every user record is 32 bytes. A body whose length is not a multiple of 32 ends the
        // whole session; an empty body adds nothing. Example: 96 bytes give 3 users, 100 bytes
        // fail.
        int size = 32;
        if (body != null) {
            if (body.length % size != 0) {
                finishWithMessage("通信错误，蓝牙门锁管理界面打开失败，请重试");
                return;
            }
            int userCount = body.length / size;
            if (userCount == 0) {
                return;
            }
            else {
                // The record buffer is reused, but each field below gets a fresh array, so the
                // models do not share storage with each other.
                byte[] userRecord = new byte[size];
                for (int i = 0; i < userCount; i++) {
                    System.arraycopy(body, i * size, userRecord, 0, size);
                    byte[] user_name_bytes = new byte[14], user_id_bytes = new byte[8],
                            user_password_bytes = new byte[5],
                            // 授权时间
                            authorization_bytes = new byte[5];
                    // Layout: name 0..13, id 14..21, password 22..26, authorization time 27..31,
                    // which together fill the 32 bytes.
                    System.arraycopy(userRecord, 0, user_name_bytes, 0, 14);
                    System.arraycopy(userRecord, 14, user_id_bytes, 0, 8);
                    System.arraycopy(userRecord, 22, user_password_bytes, 0, 5);
                    System.arraycopy(userRecord, 27, authorization_bytes, 0, 5);
                    // packageId is stored with each model so updateKey and deleteKey can pick the
                    // command parameter for that package later.
                    userList.add(new UserInfoModel(
                            packageId, user_name_bytes, user_id_bytes,
                            user_password_bytes, authorization_bytes));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 请求码==1
        if (requestCode == 1) {
            // 结果码==3(并输入密码确定)
            if (resultCode == 3) {
                // Result 3 from the password screen: build the 34-byte password command with
                // parameter 0x30 at byte 7, the session key at 8..15, the packed password at
                // 16..18, zeros at 19..31, the checksum of 4..31 at 32 and the trailer at 33.
                state = 7;
                byte[] command = new byte[34];
                command[0] = 0x3A;
                command[1] = 0x51;
                command[2] = 0x00; // 总长度为34
                command[3] = 0x22;
                command[4] = 0x20;
                command[5] = BluetoothLeService.nextSequenceNumber();// 指令ID
                command[6] = 0x53;
                command[7] = 0x30;
                command[33] = 0x0D;
                // 手机唯一ID
                byte[] my8AID = MainActivity.getSessionKey();
                // A null or wrong-length key ends the session before the password is read.
                if (my8AID == null || my8AID.length != 8) {
                    finishWithMessage("无法注册门锁，8A读取失败");
                    return;
                }
                System.arraycopy(my8AID, 0, command, 8, 8);
                // 写入密码
                String password = data.getStringExtra("EXTRA_PASSWORD");
                // Only a 6-character password is accepted; just the first three bytes of
                // ByteUtils.packDigits' result are copied into the command.
                if (password != null && password.length() == 6) {
                    byte[] pw8 = ByteUtils.packDigits(password);
                    System.arraycopy(pw8, 0, command, 16, 3);
                    // XOR over bytes 4..31 seeded with 0xFF, written to byte 32.
                    int nVerify = 0xFF;
                    for (int i = 4; i < 32; i++) {
                        nVerify ^= command[i];
                    }
                    command[32] = (byte) nVerify;
                    // 拆包
                    final byte[][] frames = BluetoothFrameData.splitData(command);
                    // 发送密码
                    sendFrames(frames);
                    // 8 waits for the 0x31 key reply: resend at 2 s, fail at 4 s with a
                    // password-specific message.
                    state = 8;
                    // 设置超时
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 8) {
                                sendFrames(frames);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 8)
                                            finishWithMessage("密码注册通信超时，请重试");
                                    }
                                }, 2000);
                            }
                        }
                    }, 2000);
                } else {
                    finishWithMessage("密码传输出错，请重试");
                }
            } else if (resultCode == 2) {
                // Result 2 from the password screen: the user stopped registration.
                finishWithMessage("注册过程被终止");
            } else if (resultCode == 4) {
                // Result 4: the password was not entered in time.
                finishWithMessage("密码输入超时，请重试");
            }
        } else if (requestCode == 2) {
            // Request code 2 is the information screen; only result 1 ends this screen, any other
            // result leaves it open.
            if (resultCode == 1) {
                finishWithMessage("管理超时");
            }
        } else if(requestCode == 5){
            // Request code 5 is ActivateActivity: result 1 brings a code to send, result 6 reports
            // failure.
            LogUtil.logInfo(TAG, "onActivityResult: 接收到激活界面传回来的反馈了");
            if(resultCode == 1){
                // 发送激活码
                state = 211;
                // The code arrives as a string extra; getBytes below uses the platform default
                // charset, and the string must give at least 6 bytes for the copy into 8..13.
                String activateCodeStr = data.getStringExtra("cn.edu.galtanex.peric_lock.activity.SearchingActivity.ACTIVATE_CODE_FROM_SERVER");
                LogUtil.logDebug(TAG, "onActivityResult: 传递过来的激活码是： " + activateCodeStr);
                // 把激活码转成byte[]
                byte[] activateCode = activateCodeStr.getBytes();

                // 16-byte activation command (0x10 at byte 3) with operation 0x54: code at 8..13,
                // checksum at 14, trailer at 15.
                LogUtil.logDebug(TAG, "onActivityResult: activateCodeBytes " + HexUtils.bytesToHex(activateCode));
                // 激活命令
                final byte[] sendActivateCode = new byte[]{
                        //  0   1   2   3   4   5   6   7   8   9  10  11  12  13  14 15
                        (byte) 0x3A, (byte) 0x51, (byte) 0x00,
                        (byte) 0x10, (byte) 0x20, BluetoothLeService.nextSequenceNumber(),
                        (byte) 0x54, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x0D};

                // 把激活码插入进去
                System.arraycopy(activateCode, 0, sendActivateCode, 8, 6);

                // 校验位
                int nVerify = 0xFF;
                // The loop runs 4..14 while byte 14 is still 0, so it equals an XOR over 4..13;
                // the result then goes into byte 14 and byte 15 keeps 0x0D.
                for (int i = 4; i < sendActivateCode.length - 1; i++) {
                    nVerify ^= sendActivateCode[i];
                }
                sendActivateCode[14] = (byte) nVerify;
                final byte[] activateCodeFinal = sendActivateCode;
                LogUtil.logDebug(TAG, "onActivityResult: sendActivateCode :" + HexUtils.bytesToHexPreview(activateCodeFinal));

                LogUtil.logDebug(TAG, "onActivityResult: activateCodeFinal :" + HexUtils.bytesToHexPreview(activateCodeFinal));

                // 212 is set right after sending; the handlers treat replies in 212 the same as in
                // 213.
                sendCommand(sendActivateCode);

                // 设置超时
                state = 212;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resend at 2 s and give up at 4 s, unless an activation reply has moved
                        // state on.
                        if(state == 212){
                            sendCommand(activateCodeFinal);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(state == 212){
                                        finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 2000);
                        }
                    }
                }, 2000);
            }
            else if(resultCode == 6){
                // Result 6: activation failed on the activation screen.
                finishWithMessage("门锁激活失败，请重试！");
            }
        }

    }

    /**
     * 生命周期方法，结束当前界面一切有关操作
     */
    @Override
    protected void onDestroy() {
        if (scanning)
            setTranslucentStatus(false);
        // Catches exits that did not already release, such as a system finish; the null checks
        // inside make a repeated call harmless.
        releaseResources();
        super.onDestroy();
    }

    /**
     * Each resource is released once and its field nulled, so a call from an exit path followed by
     * one from onDestroy does not unregister or unbind twice, which would throw
     * IllegalArgumentException. Only scanTimeoutTask is removed from the handler; other posted
     * timers stay queued and do nothing if state has moved.
     */
    private void releaseResources() {
        scanning = true;
        setTranslucentStatus(false);
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        // closeGatt drops the link to the lock; with bleService null afterwards, later code paths
        // cannot send.
        if (bleService != null) {
            bleService.closeGatt();
            bleService = null;
        }
        if (gattReceiver != null) {
            unregisterReceiver(gattReceiver);
            gattReceiver = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Clearing instance tells outside callers this screen can no longer serve the lists or
        // send commands.
        instance = null;
    }

    /**
     * 点击返回操作，回到主界面并释放必要资源
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; MainActivity is then started with the
        // slide animation, and state is set to -4 before teardown as with the on-screen back
        // controls.
        super.onBackPressed();
        this.startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        state = -4;
        connectState = -4;
        releaseResources();
        finish();
    }

    /**
     * 结束界面，并打开结果界面显示失败信息
     *
     * @param msg
     */
    private void finishWithMessage(String msg) {
        // Setting state and connectState to -4 first makes every pending step, scan and connect
        // timer find its state gone and do nothing, and makes a later disconnect broadcast return
        // early.
        state = -4;
        connectState = -4;
        Intent registerActivity = new Intent(this, RegisterResultActivity.class);
        registerActivity.putExtra("info", msg);
        // EXTRA_RESULT 2 marks failure on RegisterResultActivity; success paths pass 1.
        registerActivity.putExtra("EXTRA_RESULT", 2);
        startActivity(registerActivity);
        releaseResources();
        this.finish();
    }

    /**
     * 开启安全码界面，随后把收到的信息广播给它
     *
     * @param fingerId 要广播的信息
     */
    private void startSecurityCodeActivity(final String fingerId) {
        // The code is delivered by a GOT_SECURITY_CODE broadcast 100 ms after the start request,
        // not as an intent extra, so it reaches whatever receiver the new screen has registered by
        // then.
        final Intent intent = new Intent(this, SecurityCodeActivity.class);
        startActivity(intent);
        this.connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.GOT_SECURITY_CODE");
                LogUtil.logDebug(TAG, "reciveSecurityCodeinfo:  " + fingerId);
                i.putExtra("info", fingerId);
                sendBroadcast(i);
            }
        };
        // The Runnable is posted on the main handler and sends the broadcast once.
        this.handler.postDelayed(this.connectTimeoutTask, 100);
    }

    /**
     * 发送修改、删除钥匙的命令，三帧之间各间隔20ms
     * @param frames 命令数组
     * @param cool 未使用
     */
    private void sendKeyFrames(final byte[][] frames, final int cool) {
        // Frame 0 goes out after a 50 ms blocking sleep; frames 1 and 2 follow on the handler
        // about 20 ms and 40 ms later. If the first write call fails, nothing else is sent and the
        // caller's timer later resends all three.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        characteristic.setValue(frames[0]);
        LogUtil.logVerbose(TAG, "数据显示0=" + Arrays.toString(frames[0]));
        // The second and third writes are not checked; only the lock's reply, through the state
        // timers, shows whether the command arrived.
        if (this.bleService.writeCharacteristic(this.characteristic)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(frames[1]);
                    LogUtil.logVerbose(TAG, "数据显示1=" + Arrays.toString(frames[1]));
                    bleService.writeCharacteristic(characteristic);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(frames[2]);
                            bleService.writeCharacteristic(characteristic);
                            LogUtil.logVerbose(TAG, "数据显示2=" + Arrays.toString(frames[2]));
                        }
                    }, 20);
                }
            }, 20);
        }
    }

    /**
     * 修改钥匙：发送修改命令，超时未应答时重发一次
     * @param userInfoModel
     * @return 不支持的钥匙类型返回false
     */
    public boolean updateKey(final UserInfoModel userInfoModel) {
        // Packages 0x41–0x44 and 0x51/0x52 use byte 4 = 0x20, with parameter 0x71 or 0x73;
        // 0x57/0x58 use byte 4 = 0x21 and parameter 0x75. Any other package returns false without
        // sending.
        byte packageId = userInfoModel.getPackageId();
        if (packageId == 0x52 || packageId == 0x51
                || packageId == 0x41
                || packageId == 0x42
                || packageId == 0x43
                || packageId == 0x44) {
            // 43 bytes (0x2B at byte 3): package id at 8, then the record fields in the same order
            // as a 32-byte user record, name 9..22, id 23..30, password 31..35, authorization time
            // 36..40. The getters must return arrays at least that long.
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x20;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            LogUtil.logVerbose(TAG, "updateKey: 指令ID=" + command[5]);

            command[6] = 0x53;
            // Phone key packages 0x51 and 0x52 use parameter 0x73, card packages 0x71.
            if (packageId == 0x51 || packageId == 0x52) {
                command[7] = 0x73;
            } else {
                command[7] = 0x71;
            }

            command[8] = packageId;

            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 3);
            // 18 selects the edit-reply branch; after 2 s without reply the frames go again, and
            // after 2 s more the management screens close, a failure toast shows and state becomes
            // 19.
            state = 18;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen stays open on timeout; only the management screens are closed.
                    if (state == 18) {
                        sendKeyFrames(frames, 3);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 18) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 19;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else if (packageId == 0x57
                || packageId == 0x58) {
            // Packages 0x57/0x58 differ only in byte 4 = 0x21 and parameter 0x75.
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x21;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            LogUtil.logVerbose(TAG, "updateKey: 指令ID=" + command[5]);

            command[6] = 0x53;
            command[7] = 0x75;

            command[8] = packageId;

            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 3);
            state = 18;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 18) {
                        sendKeyFrames(frames, 3);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 18) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 19;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 删除钥匙：发送删除命令，超时未应答时重发一次
     * @param userInfoModel
     * @return 不支持的钥匙类型返回false
     */
    public boolean deleteKey(final UserInfoModel userInfoModel) {
        // Same command layout as updateKey, with parameter 0x72 for card packages, 0x74 for
        // 0x51/0x52 and 0x76 for 0x57/0x58; unknown packages return false.
        byte packageId = userInfoModel.getPackageId();
        if (packageId == 0x52 || packageId == 0x51
                || packageId == 0x41
                || packageId == 0x42
                || packageId == 0x43
                || packageId == 0x44) {
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x20;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            command[6] = 0x53;
            // Card packages use 0x72 and phone key packages 0x74.
            if (packageId != 0x51 && packageId != 0x52) {
                command[7] = 0x72;
            } else {
                command[7] = 0x74;
            }
            command[8] = packageId;
            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);

            // Kept so the comparison below can tell whether the phone is deleting its own key.
            deletedUserId = userInfoModel.getUserId();
            LogUtil.logDebug(TAG, "deleteKey: phoeid  = " + HexUtils.bytesToHexPreview(deletedUserId));
            LogUtil.logDebug(TAG, "deleteKey: 8A  = " + HexUtils.bytesToHexPreview(MainActivity.getSessionKey()));
            // 删除的是本机用户时做标记
            if (MainActivity.getSessionKey() != null && Arrays.equals(MainActivity.getSessionKey(), deletedUserId)) {
                LogUtil.logDebug(TAG, "deleteKey: 删除的是自己");
                deleteLocalLock = true;
            }
            // XOR over 4..40 seeded with 0xFF, stored at 41; trailer at 42.
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 4);
            // 21 selects the delete-reply branch; on timeout the management screens close, the
            // edit-failure toast shows and state becomes 22.
            state = 21;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 21) {
                        sendKeyFrames(frames, 4);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 21) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 22;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else if (packageId == 0x57
                || packageId == 0x58) {
            // Only the first branch compares the id with the session key, so deleting a 0x57 or
            // 0x58 entry leaves deleteLocalLock as it was.
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x21;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            command[6] = 0x53;
            // 0x76 is the delete parameter for these packages.
            command[7] = 0x76;
            command[8] = packageId;
            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 4);
            LogUtil.logDebug(TAG, "删除指纹钥匙");
            state = 21;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 21) {
                        sendKeyFrames(frames, 4);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 21) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 22;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else {
            return false;
        }
        return true;
    }


    /**
     * 修改门锁的状态---主要是语音提示、远程开锁等状态。
     *
     * @return
     */
    public boolean updateVoiceAndRemoteOpenState(byte[] command) {
        // Sends only command[0], at byte 8 of an 11-byte frame (0x0B at byte 3) with parameter
        // 0x77. No state is set and no timer armed, so any reply is not awaited here.
        boolean send_success = true;
        byte[] buf = new byte[11];
        buf[0] = 0x3A;
        buf[1] = 0x51;
        buf[2] = 0;
        buf[3] = 0x0B;
        buf[4] = 0x21;
        buf[5] = BluetoothLeService.nextSequenceNumber();
        buf[6] = 0x53;
        buf[7] = 0x77;
        buf[8] = command[0];
        // XOR over 4..8 into byte 9. With sequence 0x01 and value 0x03: 0xFF ^ 0x21 = 0xDE, ^ 0x01
        // = 0xDF, ^ 0x53 = 0x8C, ^ 0x77 = 0xFB, ^ 0x03 = 0xF8.
        int nVerify = 0xFF;
        for (int i = 4; i < 9; i++) {
            nVerify ^= buf[i];
        }
        buf[9] = (byte) nVerify;
        buf[10] = 0x0D;
        // 不分包，直接发送
        try {
            // The same 200 ms blocking pause as sendCommand, spacing this write from any previous
            // one.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        characteristic.setValue(buf);
        // Returns false only when writeCharacteristic reports failure; there is no retry.
        if (bleService.writeCharacteristic(characteristic)) {
            LogUtil.logVerbose(TAG, "updateVoiceAndRemoteOpenState:  修改状态成功！");
        } else {
            LogUtil.logVerbose(TAG, "updateVoiceAndRemoteOpenState:  修改状态失败！");
            send_success = false;
        }

        return send_success;
    }
}
