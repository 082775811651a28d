/*
 * Drives a keypad screen that unlocks a stored Bluetooth LE door lock with a six-digit password.
 * On start it stops the background LongRunningService and makes sure location permission and the
 * adapter are on. It then binds BluetoothLeService, scans for devices whose names start with "LO",
 * and connects only to a MAC found in the stored lock list. After service discovery it writes a
 * start frame and encrypts the lock's 34-byte challenge with k1; the session key and packed
 * password are encrypted with k2 and sent in chunks, and a 10-byte result frame either ends the
 * screen or opens a retry dialog. The state, connState and errorState fields and a set of Runnable
 * fields posted on one Handler carry the protocol between callbacks, so resetState must run before
 * leaving or retrying.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.CipherUtil;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.service.LongRunningService;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.MySqliteHelper;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as its own click and touch listener, so every keypad button goes through onClick for
 * digits and onTouch for the pressed colour.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private BluetoothAdapter bluetoothAdapter; // 蓝牙适配器
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button zeroButton;
    private ImageButton settingButton; // 设置图标
    private ImageButton backButton; //退格图标
    /**
     * Six indicator dots; the dot at index i switches to password_selected when the (i+1)-th digit
     * is typed and back to unselected when that digit is erased.
     */
    private View[] passwordViews = new View[6];
    /**
     * Digits typed so far as a decimal string; reaching length 6 triggers sending, and the timeout
     * and disconnect paths check the length to decide whether to reconnect.
     */
    private String password = "";
    /**
     * Time of the last back press that showed the exit hint, compared against the 2000 ms window
     * in onBackPressed.
     */
    private long lastBackPressTime = 0;
    private boolean backgroundEnabled;
    // 从数据库中读取所有的锁
    private ArrayList<LockModel> locks;
    /**
     * Byte 1 of every outgoing frame built here, chosen once per initData as 'Q' or 'R' from the
     * parity of the current milliseconds (even gives 'Q', odd gives 'R'); the start-frame fault
     * counter later picks totalErrorZhu or totalErrorCong from it.
     */
    private byte frameSeed;
    // 协议状态
    private int state;
    /**
     * Bluetooth link phase, set by the scan callback, connectDevice and the GATT receiver; the
     * connect timeout and the no-lock dialog after six digits read it.
     */
    private int connState;
    /**
     * Copy of the persisted "no_register" counter; while the stored value is non-zero the
     * not-registered dialog is not shown again.
     */
    private int noRegisterCount;
    //启动报文的sessionKey
    private static byte[] sessionKey = null;
    private LockModel lockModel; //  锁实体
    //用于进行蓝牙信息传递
    private BluetoothLeService bleService; // 蓝牙服务
    /**
     * Notify characteristic set by discoverServices; writeCommand, writeFrames and sendFeedback
     * all write through it, so none of them may run before discovery has set it.
     */
    private BluetoothGattCharacteristic characteristic;
    // 系统对话框广播接收者
    private SystemDialogReceiver systemDialogReceiver;
    private StopServiceReceiver stopServiceReceiver;
    private boolean isFirstRun;

    private BroadcastReceiver gattUpdateReceiver;
    private ServiceConnection serviceConnection; // 服务链接器
    /**
     * Result of the last bindService; releaseBle unbinds only when this is true, because unbinding
     * a connection that was never bound throws.
     */
    private boolean serviceBound = false;
    /**
     * Created with the activity on the main thread, so every posted retry, timeout and check task
     * runs on the main thread, one at a time, alongside broadcast and UI callbacks.
     */
    private Handler handler = new Handler(); // 回调handler
    /**
     * The handshake moves state from DISCOVERSERVICE to WRITEFEEDBACK to WRITEFRESULT, and then to
     * WRITEPASSRESULTFEEDBACK or PASSWORDFAIL.
     */
    private static final int NONE = 0;
    private static final int DISCOVERSERVICE = 1;
    private static final int WRITEFEEDBACK = 2;
    private static final int WRITEFRESULT = 3;
    private static final int WRITEPASSRESULTFEEDBACK = 4;
    private static final int PASSWORDFAIL = 5;
    private static final int BLESCANNING = 6;
    private static final int BLECONNECTING = 7;
    private static final int BLECONNECTED = 8;
    private static final int BLEDISCONNECTED = 9;
    private static final int BLEFOUND = 10;
    private static final int PASSPAIL = 12;
    private static final int SENDFAIL = 13;
    private static final int WRITEFAIL = 14;
    /**
     * Start of the current window for judging an unregistered lock; startLeScan compares it with
     * the 4000 and 5050 ms limits.
     */
    private long firstScanTime = 0;
    /**
     * Values last read from the persisted totalErrorZhu and totalErrorCong counters; the success
     * path in handleFrame passes them to SpUtils.remove.
     */
    private int zhuErrorCount;
    private int congErrorCount;

    /**
     * Gives other classes the session key set by initData; it stays null until some instance has
     * run initData.
     */
    public static byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Actions the GATT receiver in connectBle compares against, so an action renamed here must be
     * renamed in that receiver too.
     */
    private IntentFilter buildGattFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS");
        intentFilter.addAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logDebug("MainActivity", "onCreate   线程：" + Thread.currentThread().getId());
        super.onCreate(savedInstanceState);
        // Lets the screen come up over the keyguard, wake the display and keep it on, so the
        // keypad can be used without unlocking the phone first.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Order matters here: initViews must run before disableControls below, and initData fills
        // locks, which the no-lock branch and registerSystemDialogReceiver both read.
        initBluetooth(); //初始化蓝牙
        initViews(); //初始化控件
        initData(); //初始化数据库
        // 判断是从注册页进入主页还是点击app图标进入
        Intent intent = getIntent();
        // Arriving with action CANCEL_REGISTER shows the screen with the digits, back and settings
        // disabled and the Home receiver not registered here; the search button stays usable.
        if (intent.getAction() != null && intent.getAction().equals("CANCEL_REGISTER")) {
            resetState();
            disableControls();
        } else if (locks.size() == 0) {
            Intent i = new Intent(MainActivity.this, NoRegisterActivity.class);
            this.resetState();
            startActivity(i);
            finish();
        } else {
            //检测 Home 键
            registerSystemDialogReceiver(); // 注册监听系统对话框广播
            LogUtil.logDebug("MainActivity", "onCreate: ");
        }
    }


    @Override
    protected void onStart() {
        LogUtil.logDebug("MainActivity", "onStart");
        super.onStart();
        //如果进入MainActivity时LongRunningService还是运行状态，先停止
        try {
            // Looks for a running LongRunningService by class name and stops it; any exception
            // from the lookup is only logged and start-up carries on.
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                String className = serviceInfo.service.getClassName();
                if ("cn.edu.galtanex.peric_lock.service.LongRunningService".equals(className)){
                    Intent intent = new Intent(this, LongRunningService.class);
                    stopService(intent);
                    LogUtil.logVerbose("MainActivity", "onCreate:  停止服务的运行");
                }
            }
        } catch (Exception e) {
            LogUtil.logError("MainActivity", "onCreate:  没有获取到服务");
        }
        // While this screen is started, every "servicestart" broadcast makes StopServiceReceiver
        // stop LongRunningService again; onStop unregisters it.
        IntentFilter filter1 = new IntentFilter("cn.edu.galtanex.peric_lock.service.LongRunningService.servicestart");
        stopServiceReceiver = new StopServiceReceiver();
        registerReceiver(stopServiceReceiver, filter1);
        // onStop and resetState unregister the Home-key receiver; it comes back with the screen.
        registerSystemDialogReceiver();
        checkBluetoothPermission();
    }

    @Override
    protected void onResume() {
        LogUtil.logDebug("MainActivity", "onResume:  ");
        super.onResume();
    }

    private void checkBluetoothPermission() {

        // From API 23 on, BLE scanning needs ACCESS_COARSE_LOCATION at run time, so the adapter
        // check waits for that grant; on older systems it runs at once. Every branch ends in
        // connectBle once the adapter is on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            LogUtil.logDebug("MainActivity", "checkBluetoothPermission: Android M Permission check 校验是否已具有模糊定位权限");
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 131 is matched in onRequestPermissionsResult, which repeats the
                // adapter check after a grant.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 131);
            } else {
                LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 具有权限  ");
                if (!bluetoothAdapter.isEnabled()) {
                    LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 是关闭的");
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 121 is matched in onActivityResult, which calls connectBle only
                    // when the user turns Bluetooth on.
                    startActivityForResult(enableIntent, 121);
                } else {
                    LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 蓝牙是打开的");
                    connectBle();
                }
            }
        } else {
            LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 系统不高于6.0直接执行  ");
            if (!bluetoothAdapter.isEnabled()) {
                LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 刚开始是没打开的");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 121);
            } else {
                LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 蓝牙是打开的");
                connectBle();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial is only logged, so no scan starts until checkBluetoothPermission runs again,
        // such as on the next onStart.
        switch (requestCode) {
            case 131:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.logDebug("MainActivity", "onRequestPermissionsResult: 同意了");
                    if (!bluetoothAdapter.isEnabled()) {
                        LogUtil.logVerbose("MainActivity", "initBluetooth:  蓝牙是关闭的，现在打开蓝牙");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 121);
                    } else {
                        LogUtil.logDebug("MainActivity", "checkBluetoothPermission: 蓝牙是打开的");
                        connectBle();
                    }
                } else {
                    LogUtil.logDebug("MainActivity", "onRequestPermissionsResult: 拒绝了");
                }
                return;
        }
    }

    /**
     * Checks for the BLE feature and an adapter and stores the adapter; the retry paths call it
     * again before connectBle.
     */
    private void initBluetooth() {
        // 判断是否支持蓝牙BLE功能
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("您的手机不支持蓝牙BLE功能");
            finish();
        }
        // 判断手机是否支持蓝牙
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showToast("您的手机不支持蓝牙");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebug("MainActivity", "onActivityResult:  执行回调requestCode=" + requestCode + "resultCode=" + resultCode);
        // Any other result, such as a refusal to turn Bluetooth on, leaves the screen without a
        // connection attempt.
        if (requestCode == 121 && resultCode == RESULT_OK) {
            connectBle();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 初始化数据
    private void initData() {
        // 判断是否第一次运行
        SharedPreferences share = getSharedPreferences("share",
                MODE_PRIVATE);
        // Defaults to true, so on a device with no "share" preference yet the database is created
        // and a backup restore is attempted.
        isFirstRun = share.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = share.edit();
        LogUtil.logDebug("MainActivity", "initData: isFirstRun =" + isFirstRun);
        if (isFirstRun) {
            // Opening a readable database through the helper creates the database file on first
            // use; it is closed straight away.
            MySqliteHelper dbHelper = new MySqliteHelper(this);
            dbHelper.getReadableDatabase().close();// 访问数据库，创建数据库
            editor.putBoolean("isFirstRun", false);
            editor.commit();
            // 还原备份
            if (FileManager.dbFileOperation(this, "restore") < 0) {

            }
        }
        // 读取所有的锁
        LockDal lockDal = new LockDal(this);
        // Read once per onCreate; isRegisteredMac, findLockByMac and the Home-receiver guards all
        // work from this in-memory list.
        locks = lockDal.findAll();
        // 初始化8A密钥
        if (sessionKey == null) {
            // find8A returns the stored session key; only an 8-byte value is accepted, and
            // anything else, null included, leads to the branch that replaces it.
            byte[] temp = lockDal.find8A();
            LogUtil.logVerbose("MainActivity", "8A=" + (temp == null ? "null" : temp.length + " bytes"));
            if (temp != null && temp.length == 8) {
                sessionKey = temp;
            } else {
                // Without a valid key every stored lock is deleted, a new 8-byte key from
                // SecureRandom replaces the old row, and FileManager is asked to back the database
                // up.
                lockDal.deleteAll();
                byte[] eightA = new byte[8];
                SecureRandom random = new SecureRandom();
                random.nextBytes(eightA);
                lockDal.delete8A();
                lockDal.insert8A(eightA);
                FileManager.dbFileOperation(MainActivity.this, "backup");
                sessionKey = eightA;
            }
        }
        // 帧标识随机取 'Q' 或 'R'
        frameSeed = (byte) ('Q' + System.currentTimeMillis() % 2);
    }

    // 初始化view
    private void initViews() {
        // Every digit key and the back key get both listeners: onTouch paints the pressed colour
        // and returns false, so onClick still receives the tap.
        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        oneButton = (Button) findViewById(R.id.btn_one);
        oneButton.setOnTouchListener(this);
        oneButton.setOnClickListener(this);
        twoButton = (Button) findViewById(R.id.btn_two);
        twoButton.setOnTouchListener(this);
        twoButton.setOnClickListener(this);
        threeButton = (Button) findViewById(R.id.btn_three);
        threeButton.setOnTouchListener(this);
        threeButton.setOnClickListener(this);
        fourButton = (Button) findViewById(R.id.btn_four);
        fourButton.setOnTouchListener(this);
        fourButton.setOnClickListener(this);
        fiveButton = (Button) findViewById(R.id.btn_five);
        fiveButton.setOnTouchListener(this);
        fiveButton.setOnClickListener(this);
        sixButton = (Button) findViewById(R.id.btn_six);
        sixButton.setOnTouchListener(this);
        sixButton.setOnClickListener(this);
        sevenButton = (Button) findViewById(R.id.btn_seven);
        sevenButton.setOnTouchListener(this);
        sevenButton.setOnClickListener(this);
        eightButton = (Button) findViewById(R.id.btn_eight);
        eightButton.setOnTouchListener(this);
        eightButton.setOnClickListener(this);
        nineButton = (Button) findViewById(R.id.btn_nine);
        nineButton.setOnTouchListener(this);
        nineButton.setOnClickListener(this);
        zeroButton = (Button) findViewById(R.id.btn_zero);
        zeroButton.setOnTouchListener(this);
        zeroButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);
        // 密码框
        passwordViews[0] = findViewById(R.id.password1);
        // The index order here is the order in which the dots fill as digits are typed.
        passwordViews[1] = findViewById(R.id.password2);
        passwordViews[2] = findViewById(R.id.password3);
        passwordViews[3] = findViewById(R.id.password4);
        passwordViews[4] = findViewById(R.id.password5);
        passwordViews[5] = findViewById(R.id.password6);
    }

    private void registerSystemDialogReceiver() {
        // Returns early when there are no locks or a receiver is already held, so repeated calls
        // after onStart or a reset register at most one receiver.
        if (locks.size() == 0 || systemDialogReceiver != null) {
            return;
        }
        // 检测 Home 键
        IntentFilter SystemDialogfilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        systemDialogReceiver = new SystemDialogReceiver();
        registerReceiver(systemDialogReceiver, SystemDialogfilter);
    }

    // 禁用控件，保留蓝牙管理和查找
    private void disableControls() {
        // Used for the CANCEL_REGISTER entry; unlike disableControlsAndSearch it leaves the search
        // button working so a lock can still be found.
        zeroButton.setEnabled(false);
        oneButton.setEnabled(false);
        twoButton.setEnabled(false);
        threeButton.setEnabled(false);
        fourButton.setEnabled(false);
        fiveButton.setEnabled(false);
        sixButton.setEnabled(false);
        sevenButton.setEnabled(false);
        eightButton.setEnabled(false);
        nineButton.setEnabled(false);
        backButton.setEnabled(false);
        settingButton.setEnabled(false);
        // mutate gives this button its own drawable state, so the alpha of 70 dims only this
        // background and not other views sharing the same drawable.
        settingButton.getBackground().mutate().setAlpha(70);
    }

    // 禁用控件，保留蓝牙管理
    private void disableControlsAndSearch() {
        // Locks the keypad, search and settings while a six-digit password is being sent or
        // awaited; enableControls undoes it.
        zeroButton.setEnabled(false);
        oneButton.setEnabled(false);
        twoButton.setEnabled(false);
        threeButton.setEnabled(false);
        fourButton.setEnabled(false);
        fiveButton.setEnabled(false);
        sixButton.setEnabled(false);
        sevenButton.setEnabled(false);
        eightButton.setEnabled(false);
        nineButton.setEnabled(false);
        backButton.setEnabled(false);
        searchButton.setEnabled(false);
        settingButton.setEnabled(false);
        searchButton.getBackground().mutate().setAlpha(70);
        settingButton.getBackground().mutate().setAlpha(70);
    }

    // 启用控件
    private void enableControls() {
        // Restores every control and full alpha; called when the password is cleared for another
        // try.
        zeroButton.setEnabled(true);
        oneButton.setEnabled(true);
        twoButton.setEnabled(true);
        threeButton.setEnabled(true);
        fourButton.setEnabled(true);
        fiveButton.setEnabled(true);
        sixButton.setEnabled(true);
        sevenButton.setEnabled(true);
        eightButton.setEnabled(true);
        nineButton.setEnabled(true);
        backButton.setEnabled(true);
        searchButton.setEnabled(true);
        settingButton.setEnabled(true);
        searchButton.getBackground().mutate().setAlpha(255);
        settingButton.getBackground().mutate().setAlpha(255);
    }

// 连接蓝牙

    private void connectBle() {
        // enable() returns before the adapter is on. The one worker thread waits until isEnabled
        // reports true, then calls connectBle again.
        if (!bluetoothAdapter.isEnabled()) {
            LogUtil.logError("MainActivity", "bleconnect：想去连接的时候蓝牙还没有开启");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.enable();
                    while (!bluetoothAdapter.isEnabled()) {
                        SystemClock.sleep(100);
                    }
                    connectBle();
                }
            }).start();
            return;
        }

            LogUtil.logDebug("MainActivity", "bleconnect：线程：" + Thread.currentThread().getId());
            // 开启蓝牙服务
            if (serviceConnection == null) {
                // The connection object is built once and reused; releaseBle sets it to null after
                // unbinding, so the next connectBle builds a new one.
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The binder is this app's LocalBinder, so the service object comes back
                        // directly; if initialize fails, everything is reset and the screen
                        // closes.
                        bleService = ((BluetoothLeService.LocalBinder) service).getService();
                        if (!bleService.initialize()) {
                            showLongToast("蓝牙初始化失败！");
                            resetState();
                            finish();
                            return;
                        }
                        LogUtil.logDebug("MainActivity", "onServiceConnected: 绑定服务 成功后 启动扫描连接");
                        // Scanning starts only once the service is bound, because connectDevice
                        // hands the lock address to bleService.
                        startLeScan();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        bleService = null;
                    }
                };
            }
            // bindService runs on every connectBle call with the adapter on, retries included;
            // serviceBound records the latest result for releaseBle.
            serviceBound = bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
            // Built and registered once per connection cycle; releaseBle unregisters it and sets
            // it to null, so the next connectBle registers a fresh one.
            if (gattUpdateReceiver == null) {
                gattUpdateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                            connState = BLECONNECTED;
                        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                            LogUtil.logError("MainActivity", "onReceive:  蓝牙断开");
                            connState = BLEDISCONNECTED;
                            // A disconnect after a final result or after the result dialog is left
                            // alone; any other disconnect is treated as a lost link.
                            if (!(errorState == SENDFAIL || errorState == WRITEFAIL || state == PASSPAIL)) {
                                LogUtil.logDebug("MainActivity", "onReceive: 非正常断开");
                                connState = BLESCANNING;
                                // Only a link lost before six digits are typed is rebuilt here:
                                // resetState drops the binding and this receiver, so after 50 ms
                                // the adapter is checked again and the Home receiver
                                // re-registered, and 10 ms later connectBle starts a new cycle.
                                if (password.length() != 6) {
                                    LogUtil.logDebug("MainActivity", "onReceive: 那到密码之前发生了中断");
                                    resetState();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            initBluetooth();
                                            registerSystemDialogReceiver();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    connectBle();
                                                }
                                            }, 10);
                                        }
                                    }, 50);
                                }
                            }
                        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                            // The bound service supplies the discovered services; discoverServices
                            // picks the notify characteristic and starts the handshake.
                            discoverServices(bleService.getSupportedGattServices());
                        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                            // Each notification packet goes to onBleData, which joins packets into
                            // one frame before it is handled.
                            byte[] bytes = intent.getExtras().getByteArray("com.example.bluetooth.le.EXTRA_DATA");
                            LogUtil.logVerbose("MainActivity", "bleconnect.mGattUpdateReceiver:  接收到的数据是：" + Arrays.toString(bytes));
                            onBleData(bytes);
                        } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS".equals(action)) {
                            LogUtil.logVerbose("MainActivity", "bleconnect.mGattUpdateReceiver:  发送数据成功");
                        } else if ("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL".equals(action)) {
                            LogUtil.logVerbose("MainActivity", "bleconnect.mGattUpdateReceiver:  发送数据失败");
                        }
                    }
                };
                // Paired with the unregister in releaseBle, which logs rather than throws if the
                // receiver is not registered.
                registerReceiver(gattUpdateReceiver, buildGattFilter());
            }
    }

    /**
     * Shows a bottom sheet with the given message after tearing down the current attempt;
     * resetState runs first, so the tracked timeouts and the BLE binding are gone while the dialog
     * is up.
     */
    protected void showResultDialog(String useroom) {
        LogUtil.logDebug("MainActivity", "openDoorFail: 执行开门失败");
        state = PASSPAIL;
        resetState();
        final Dialog resultDialog = new Dialog(MainActivity.this);
        // Not cancellable, so the button below is the only way out, and it is also where the next
        // connection is scheduled.
        resultDialog.setCancelable(false);
        View view = View.inflate(getApplicationContext(),
                R.layout.dialog_result, null);
        final Button iKnowButton = (Button) view
                .findViewById(R.id.btn_i_know);
        final TextView info_tv = (TextView) view.findViewById(R.id.tv_info);
        // 设置显示的信息
        info_tv.setText(useroom);
        resultDialog.setContentView(view);
        resultDialog.show();
        Window mWindow = resultDialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM); //出现在底部
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        android.view.WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(lp);
        iKnowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the persisted no_register count lets the not-registered dialog appear
                // again on a later attempt.
                SpUtils.remove(getApplicationContext(), "no_register", noRegisterCount);
                password = "";
                for (View view : passwordViews) {
                    view.setBackgroundResource(R.drawable.password_unselected);
                }
                // 1秒后重新初始化蓝牙并连接
                resetTask = new Runnable() {
                    public void run() {
                        initBluetooth();
                        connectBle();
                    }
                };
                // Kept in resetTask so that a resetState within that second, from Home or back for
                // example, removes it before it reconnects.
                handler.postDelayed(resetTask, 1000);
                // 启用全部的控件
                enableControls();
                resultDialog.dismiss();
                // Same guard as registerSystemDialogReceiver: resetState dropped the Home
                // receiver, and it comes back only when locks exist and none is held.
                if (locks.size() == 0 || systemDialogReceiver != null) {
                    return;
                }
                //检测 Home 键
                IntentFilter SystemDialogfilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                systemDialogReceiver = new SystemDialogReceiver();
                registerReceiver(systemDialogReceiver, SystemDialogfilter);
            }
        });
    }

    /**
     * Linear search comparing each stored MAC with String.equals, so a difference in letter case
     * counts as a different lock; an empty list gives false.
     */
    private boolean isRegisteredMac(String macAddress) {
        boolean registered = false;
        for (LockModel model : locks) {
            if (model.getMac().equals(macAddress)) {
                registered = true;
                break;
            }
        }
        return registered;
    }

    /**
     * Sets lockModel to the last matching entry; with no match it returns lockModel as it was from
     * an earlier lookup, or null if none was set.
     */
    private LockModel findLockByMac(String macAddress) {
        for (LockModel model : locks) {
            if (model.getMac().equals(macAddress))
                lockModel = model;
        }
        return lockModel;
    }

    /**
     * 搜索蓝牙
     */
    private BluetoothAdapter.LeScanCallback leScanCallback; // 蓝牙搜索回调函数
    /**
     * Delayed task that shows the not-registered dialog; held in a field so cancelPendingTasks can
     * remove it.
     */
    private Runnable noRegisterTask;

    /**
     * Builds the scan callback and starts scanning; the callback hands a stored lock to
     * connectDevice, or queues the not-registered dialog once an unknown lock has been in view
     * long enough.
     */
    private void startLeScan() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                // Devices with no name, or a name not starting with "LO", are only logged.
                if (device != null && device.getName() != null && device.getName().startsWith("LO")) {
                    // The window restarts on the first matching sighting or once more than 5050 ms
                    // have passed. Example: sightings at 0, 4200 and 5100 ms set firstScanTime to
                    // 0, keep it, then reset it to 5100; only the 4200 ms sighting is past 4000 ms
                    // and queues the dialog.
                    if (firstScanTime == 0 || System.currentTimeMillis() - firstScanTime > 5050) {
                        firstScanTime = System.currentTimeMillis();
                    }
                    connState = BLEFOUND;
                    // A stored lock is handed to connectDevice as soon as it is seen, with no
                    // waiting window.
                    if (isRegisteredMac(device.getAddress())) {
                        connectDevice(device);
                    } else {
                        if (System.currentTimeMillis() - firstScanTime > 4000) {
                            if (!connecting) {
                                // Only the newest sighting's task stays queued, so a reset can
                                // cancel it.
                                if (noRegisterTask != null) {
                                    handler.removeCallbacks(noRegisterTask);
                                }
                                noRegisterTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        scanLeDevice(false);
                                        noRegisterCount = SpUtils.getInt(MainActivity.this, "no_register", 0);
                                        // The persisted no_register count limits this to one
                                        // dialog. Later runs see a non-zero count and do nothing
                                        // until SpUtils.remove clears it on back press, Home, or
                                        // the dialog button.
                                        if (noRegisterCount == 0 && !connecting) {
                                            noRegisterCount++;
                                            SpUtils.putInt(MainActivity.this, "no_register", noRegisterCount);
                                            showResultDialog("该手机未在此门锁中注册");
                                        }
                                    }
                                };
                                // The dialog comes one second after the latest qualifying
                                // sighting; connecting is checked again inside, since a stored
                                // lock may have been found in the meantime.
                                handler.postDelayed(noRegisterTask, 1000);
                            }
                        }
                    }
                }
                LogUtil.logVerbose("MainActivity", "init_ble:  Address:" + device.getAddress());
                LogUtil.logVerbose("MainActivity", "init_ble:  Name:" + device.getName());
                LogUtil.logVerbose("MainActivity", "init_ble:  rssi:" + rssi);
            }
        };
        // Set before scanning starts, so the no-lock dialog reports scanning until a matching
        // device is seen.
        connState = BLESCANNING;
        scanLeDevice(true);
    }

    /**
     * True while a scan started here is running; releaseBle stops the scan only when it is set.
     */
    private boolean scanning;
    /**
     * Set by connectDevice; once true, the scan callback stops queuing the not-registered dialog.
     */
    private boolean connecting = false;
    private Runnable connectTimeoutTask;
    private Runnable connectRetryCheckTask;

    /**
     * Stops the scan, looks up the lock's keys, asks the service to connect, and arms a two-second
     * check that calls connect once more if the link has not reported connected.
     */
    private void connectDevice(final BluetoothDevice device) {
        connecting = true;
        scanLeDevice(false);
        // lockModel must be set here, because handleFrame reads its k1 and k2 when the challenge
        // arrives.
        findLockByMac(device.getAddress());
        connState = BLECONNECTING;
        if (bleService != null) {
            bleService.connect(device.getAddress());
        }
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (connState == BLECONNECTING) {
                    LogUtil.logInfo("MainActivity", "init_ble:  连接超时，再次尝试连接");
                    if (bleService != null) {
                        bleService.connect(device.getAddress());
                    }
                    connectRetryCheckTask = new Runnable() {
                        @Override
                        public void run() {
                            if (connState == BLECONNECTING) {

                            }
                        }
                    };
                    handler.postDelayed(connectRetryCheckTask, 2000);
                }
            }
        };
        // Example: connect at 0 ms; if ACTION_GATT_CONNECTED has not moved connState off
        // BLECONNECTING by 2000 ms, connect is called again, and connectRetryCheckTask checks once
        // more at 4000 ms.
        handler.postDelayed(connectTimeoutTask, 2000);
    }

    /**
     * Starts or stops the scan with the same leScanCallback object, which stopLeScan needs to stop
     * the right scan, and records the result in scanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            scanning = true;
            LogUtil.logDebug("MainActivity", "scanLeDevice:  startLeScan");
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            LogUtil.logVerbose("MainActivity", "scanLeDevice:  stopLeScan");
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }


    /**
     * 查找通知特征值并发送启动报文
     */
    private void discoverServices(List<BluetoothGattService> services) {
        // Runs on each ACTION_GATT_SERVICES_DISCOVERED and returns at once when the service gives
        // no list.
        if (services == null) {
            return;
        }
        if (services == null || services.size() == 0) {
            return;
        }
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : services) {
            // Walks every characteristic of every service for the UUID below; a match enables
            // notifications on it and starts the handshake.
            String uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                // Fixed characteristic UUID used both for notifications from the lock and for
                // every frame written to it.
                if (uuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    bleService.setCharacteristicNotification(gattCharacteristic,
                            true);
                    characteristic = gattCharacteristic;
                    // Ten-byte start frame: a lead byte, frameSeed, two bytes whose low byte 0x0a
                    // equals the frame's size of 10, the 0x20 byte, a sequence number from the
                    // service, operation 'R' with parameter 0, a checksum and a closing carriage
                    // return.
                    byte[] temp = new byte[10];
                    temp[0] = 58;
                    temp[1] = frameSeed;
                    temp[2] = 0x00;
                    temp[3] = 0x0a;
                    temp[4] = (byte) 0x20;
                    temp[5] = BluetoothLeService.nextSequenceNumber();
                    temp[6] = (byte) 'R';
                    temp[7] = 0x00;
                    // The checksum starts at 0xff and XORs bytes 4 to 7. Example with sequence
                    // number 0x01: 0xff ^ 0x20 = 0xdf, ^ 0x01 = 0xde, ^ 'R' (0x52) = 0x8c, ^ 0x00
                    // = 0x8c, so byte 8 is 0x8c.
                    int xor = 0xff;
                    for (int a = 4; a < 8; a++) {
                        xor ^= temp[a];
                    }
                    temp[8] = (byte) xor;
                    temp[9] = (byte) '\r';
                    final byte[] command = temp;
                    writeCommand(command);
                    final byte[] finalcommand = command;
                    // Set after the first write; handleFrame accepts the 34-byte challenge only in
                    // this state.
                    state = DISCOVERSERVICE;
                    // Two seconds without the challenge resends the same frame once; two seconds
                    // after that, if still waiting, the persisted fault counter for this frameSeed
                    // goes up.
                    writeStepTask = new Runnable() {
                        @Override
                        public void run() {
                            if (state == DISCOVERSERVICE) {
                                writeCommand(finalcommand);
                                errorCountTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == DISCOVERSERVICE) {
                                            // 'Q' frames count in totalErrorZhu and 'R' frames in
                                            // totalErrorCong. Example: a stored count of 4 becomes
                                            // 5 and the toast appears; every later failure raises
                                            // it and shows the toast again until a successful open
                                            // clears it.
                                            if (finalcommand[1] == 'Q') {
                                                zhuErrorCount = SpUtils.getInt(MainActivity.this, "totalErrorZhu", 0);
                                                zhuErrorCount++;
                                                SpUtils.putInt(MainActivity.this, "totalErrorZhu", zhuErrorCount);
                                                if (zhuErrorCount >= 5) {
                                                    showLongToast("电路故障101");
                                                }
                                            } else if (finalcommand[1] == 'R') {
                                                congErrorCount = SpUtils.getInt(MainActivity.this, "totalErrorCong", 0);
                                                congErrorCount++;
                                                SpUtils.putInt(MainActivity.this, "totalErrorCong", congErrorCount);
                                                if (congErrorCount >= 5) {
                                                    showLongToast("电路故障102");
                                                }
                                            }
                                        }
                                    }
                                };
                                handler.postDelayed(errorCountTask, 2 * 1000);
                            }
                        }
                    };
                    handler.postDelayed(writeStepTask, 2 * 1000);
                }
            }
        }
    }

    private Runnable writeStepTask;
    private Runnable writeRetryTask;
    private Runnable errorCountTask;


    /**
     * Writes one frame; if the service refuses the write, one retry follows 20 ms later and its
     * outcome is not checked.
     */
    private void writeCommand(final byte[] command) {
        characteristic.setValue(command);
        if (!bleService.writeCharacteristic(characteristic)) {
            writeRetryTask = new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(command);
                    if (bleService.writeCharacteristic(characteristic)) {
                    }

                }
            };
            handler.postDelayed(writeRetryTask, 20);
        }
    }

    /**
     * Sends the first two chunks from splitData, so frames needs at least two entries. The sleeps
     * block the calling thread: 50 ms before the first chunk and 20 ms between chunks.
     */
    private void writeFrames(final byte[][] frames) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If chunk 0 is accepted, chunk 1 follows after 20 ms, with one retry 20 ms later if it is
        // refused; if chunk 0 is refused, the whole pair is tried once more after 20 ms.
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
                        if (bleService.writeCharacteristic(characteristic)) {
                        }
                    }
                }, 20);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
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
                                    if (bleService.writeCharacteristic(characteristic)) {
                                    }
                                }
                            }, 20);
                        }
                    }
                }
            }, 20);
        }
    }

    /**
     * Acknowledges a received frame by echoing its operation id and code; the second byte, 5,
     * equals the size of this five-byte array.
     */
    private void sendFeedback(final byte id, final byte code) {
        final byte[] sendFeedBackBytes = {'K', 5, 0x30, id, code};
        characteristic.setValue(sendFeedBackBytes);
        // A refused write is retried once after 20 ms with the same bytes.
        if (!bleService.writeCharacteristic(characteristic)) {
            LogUtil.logVerbose("MainActivity", "sendFeedback: 反馈发送操作初始化失败，20ms后重试");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(sendFeedBackBytes);
                    bleService.writeCharacteristic(characteristic);
                }
            }, 20);
        }
    }


    private byte[] k1; // 开门变量
    private byte[] k2; // 命令加密密钥
    private BluetoothFrameData feedbackData; // 正在拼接的接收数据
    /**
     * The 14-second timeout in onClick reads it as well as the disconnect handler; only the two
     * result paths in handleFrame set a value other than NONE.
     */
    private int errorState;

    /**
     * 拼接接收到的分包数据，完整后交给 handleFrame 处理
     */
    private void onBleData(byte[] buffer) {
        // A null feedbackData means no frame is in progress, so this packet must start a new
        // frame; otherwise it is appended to the frame being built.
        if (feedbackData == null) {
            try {
                feedbackData = new BluetoothFrameData(buffer);
                if (feedbackData.isComplete()) {
                    final BluetoothFrameData finalFeedbackData = feedbackData;
                    // The field is cleared before handleFrame, so the next packet starts a new
                    // frame whatever handling does.
                    feedbackData = null;
                    handleFrame(finalFeedbackData);
                }
            } catch (BluetoothFrameData.FrameDataInvalidException e) {
                // A packet that does not fit the frame format drops the partial frame, and the
                // next packet is treated as a new start.
                e.printStackTrace();
                feedbackData = null;
            }
        } else {
            try {
                if (feedbackData.appendData(buffer)) {
                    final BluetoothFrameData finalFeedbackData = feedbackData;
                    feedbackData = null;
                    handleFrame(finalFeedbackData);
                }
            } catch (BluetoothFrameData.FrameDataInvalidException e) {
                e.printStackTrace();
                feedbackData = null;
            }
        }
    }

    /**
     * The 34-byte password frame built when the challenge arrives; sendPassword fills and encrypts
     * it in place. Bytes 0 to 7 are the header, 8 to 15 the encrypted challenge, 16 to 23 the
     * session key, 24 to 31 the password, 32 the checksum and 33 the carriage return.
     */
    private byte[] frameBuffer;
    /**
     * Chunks of frameBuffer from splitData, kept so the two-second resend in sendPassword writes
     * the same bytes again.
     */
    private byte[][] frameChunks;


    // 此函数值负责处理解析后的数据的状态，没有蓝牙协议，主要处理数据逻辑
    private void handleFrame(BluetoothFrameData data) {

        // Acts on a complete frame according to state: the challenge is expected in
        // DISCOVERSERVICE and the result in WRITEFRESULT, while feedback frames and frames in any
        // other state cause no action.
        if (data.isFeedBack()) {

        } else {
            // The challenge must be a 34-byte frame with operation 'R' and parameter 1; any other
            // frame leaves the state unchanged.
            if (state == DISCOVERSERVICE) {
                // 接收到返回的本地信息
                if (data.getFrameLength() == 34
                        && data.getOperationCode() == 'R'
                        && data.getOperationParam() == 1) {
                    // From WRITEFEEDBACK on, reaching six digits in onClick sends the password
                    // directly.
                    state = WRITEFEEDBACK;
                    byte[] eightByteRandom = new byte[8];
                    // The challenge cipher input is nine bytes: a leading 0x00 followed by the
                    // first eight bytes of the user data.
                    byte[] plainText = new byte[9];
                    System.arraycopy(data.getUserData(), 0, eightByteRandom, 0, 8);
                    plainText[0] = 0x00;
                    System.arraycopy(data.getUserData(), 0, plainText, 1, 8);
                    // 加密随机数
                    k1 = lockModel.getK1();
                    k2 = lockModel.getK2();
                    byte[] encryptData = CipherUtil.encryptChallenge(plainText, k1);
                    // The challenge is acknowledged here, while the password frame goes out later
                    // from sendPassword.
                    sendFeedback(data.getOperationId(), data.getOperationCode());
                    // 发送密码的frame
                    frameBuffer = new byte[]{
                            58,
                            frameSeed,
                            0x00,
                            0x22,//34，帧长度
                            0x20,
                            BluetoothLeService.nextSequenceNumber(),
                            'R',
                            0x03,//参数
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 加密后的随机数
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 8byte密钥
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 密码
                            0x00, // 校验
                            '\r'
                    };
                    // Only the first eight bytes of the encrypted challenge go into the frame, at
                    // offsets 8 to 15, so encryptChallenge must return at least eight bytes or
                    // this copy throws.
                    System.arraycopy(encryptData, 0, frameBuffer, 8, 8);
                    // After 55 seconds still in WRITEFEEDBACK with fewer than six digits, the
                    // attempt is dropped, the send timers are cancelled and a new connection
                    // starts one second later.
                    openDoorTimeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            if (state == WRITEFEEDBACK) {
                                if (password.length() == 6) {

                                } else {
                                    resetState();
                                    cancelCheckTasks();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            initBluetooth();
                                            connectBle();
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    };
                    handler.postDelayed(openDoorTimeoutTask, 55000);
                    // 用户输入Frame组装完之后，判断是否输入的密码为6位
                    if (password.length() == 6 && state != WRITEFRESULT) {
                        // 密码为6位，发送密码
                        sendPassword();
                    }
                }
            } else if (state == WRITEFRESULT) {
                // 接收密码校验结果
                if (data.getFrameLength() == 10
                        && data.getOperationCode() == 'R') {
                    // Within a 10-byte 'R' frame, parameter 0x11 takes the open path and 0x10 the
                    // wrong-password path; any other value changes nothing.
                    if (data.getOperationParam() == 0x11) {// 密码输入正确，成功开门
                        state = WRITEPASSRESULTFEEDBACK;
                        // The disconnect handler reads SENDFAIL and WRITEFAIL to skip its automatic
                        // reconnect after a final result. resetState clears errorState for the
                        // next attempt.
                        errorState = SENDFAIL;
                        sendFeedback(data.getOperationId(), data.getOperationCode());
                        showToast("开门成功!");
                        LogUtil.logDebug("MainActivity", "开门成功");
                        // Clears the timers, scan and GATT link right after the acknowledgement is
                        // queued, so the pending send timeouts cannot raise a failure dialog after
                        // the door has opened.
                        cancelPendingTasks();
                        releaseBle();
                        cancelScanTasks();
                        // A fault counter is cleared only for the matching controller value in the
                        // result frame: 21 clears totalErrorZhu and '%' clears totalErrorCong.
                        if (data.getController() == 21) {
                            SpUtils.remove(getApplicationContext(), "totalErrorZhu", zhuErrorCount);
                        }
                        if (data.getController() == '%') {
                            SpUtils.remove(getApplicationContext(), "totalErrorCong", congErrorCount);
                        }
                        // The screen finishes one second after success, and the Handler still runs
                        // posted tasks after finish. Example: result at 0 ms, finish at 1000,
                        // BackGroundSet checked at 4000, service started at 4500 once
                        // startBackgroundService adds its own 500 ms.
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backgroundEnabled = SpUtils.
                                                getBoolean(getApplicationContext(), "BackGroundSet", false);
                                        if (backgroundEnabled) {
                                            startBackgroundService();
                                        }
                                    }
                                }, 3000);
                                finish();
                            }
                        }, 1000);
                    } else if (data.getOperationParam() == 0x10) { // 密码输入错误
                        // Acknowledges the failed result and opens the retry dialog, whose button
                        // schedules the next connection.
                        state = PASSWORDFAIL;
                        errorState = WRITEFAIL;
                        sendFeedback(data.getOperationId(), data.getOperationCode());
                        showResultDialog("密码错误，请重试。");
                    }
                }
            }
        }
    }


    /**
     * 复位状态机的
     */
    private void resetState() {
        // Returns the protocol to idle. releaseBle also drops the Home and stop-service receivers,
        // so a caller that keeps the screen open must register them again.
        state = NONE;
        connState = NONE;
        errorState = NONE;
        cancelPendingTasks();
        releaseBle();
        cancelScanTasks();
        // resetTask is the one-second reconnect from the result dialog; it is removed here because
        // cancelPendingTasks does not cover it.
        if (resetTask != null) {
            handler.removeCallbacks(resetTask);
            resetTask = null;
        }

    }

    /**
     * Removes each tracked protocol timer from the handler and sets its field to null, so a later
     * null check shows whether that timer is armed.
     */
    public void cancelPendingTasks() {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (openDoorTimeoutTask != null) {
            handler.removeCallbacks(openDoorTimeoutTask);
            openDoorTimeoutTask = null;
        }
        if (noRegisterTask != null) {
            handler.removeCallbacks(noRegisterTask);
            noRegisterTask = null;
        }
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
        if (connectRetryCheckTask != null) {
            handler.removeCallbacks(connectRetryCheckTask);
            connectRetryCheckTask = null;
        }
        if (writeStepTask != null) {
            handler.removeCallbacks(writeStepTask);
            writeStepTask = null;
        }
        if (errorCountTask != null) {
            handler.removeCallbacks(errorCountTask);
            errorCountTask = null;
        }
        if (sendTimeoutTask != null) {
            handler.removeCallbacks(sendTimeoutTask);
            sendTimeoutTask = null;
        }
        if (sendFailTask != null) {
            handler.removeCallbacks(sendFailTask);
            sendFailTask = null;
        }
    }

    /**
     * Stops any scan and closes the GATT link, then releases the GATT receiver, the service
     * binding and both other receivers, each only if held; a second call finds nothing left to
     * release.
     */
    public void releaseBle() {
        LogUtil.logDebug("MainActivity", "desBleServiceAndBroadcast:  mScanning=" + scanning);
        if (scanning) {
            scanLeDevice(false);
        }
        if (bleService != null) {
            bleService.closeGatt();
            bleService = null;
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered; the exception is
            // logged and the field keeps its value.
            if (gattUpdateReceiver != null) {
                unregisterReceiver(gattUpdateReceiver);
                gattUpdateReceiver = null;
            }
        } catch (Exception e) {
            LogUtil.logError("MainActivity", "注销广播接收mGattUpdateReceiver 失败");
            LogUtil.logError("MainActivity", "desBleServiceAndBroadcast: " + e);
        }
        try {
            // Unbinding happens only after a successful bind, and the connection object is then
            // cleared so connectBle builds a new one.
            if (serviceConnection != null && serviceBound) {
                unbindService(serviceConnection); // 解绑服务
                serviceBound = false;
                serviceConnection = null;
            }
        } catch (Exception e) {
            LogUtil.logError("MainActivity", "断开连接失败BluetoothLeService");
        }
        if (systemDialogReceiver != null) {
            unregisterReceiver(systemDialogReceiver); // 解除广播
            systemDialogReceiver = null;
        }
        if (stopServiceReceiver != null) {
            LogUtil.logVerbose("MainActivity", "注销监听程序的监听的广播");
            unregisterReceiver(stopServiceReceiver);
            stopServiceReceiver = null;
        }
        LogUtil.logVerbose("MainActivity", "desBleServiceAndBroadcast注销");
    }

    /**
     * Cancels the two timers armed when six digits were typed before the lock's challenge arrived.
     */
    public void cancelScanTasks() {
        if (searchTimeoutTask != null) {
            handler.removeCallbacks(searchTimeoutTask);
            searchTimeoutTask = null;
        }
        if (timeoutCheckTask != null) {
            handler.removeCallbacks(timeoutCheckTask);
            timeoutCheckTask = null;
        }
    }

    /**
     * Cancels only the resend and failure timers of sendPassword and leaves other timers in place.
     */
    public void cancelCheckTasks() {
        if (sendTimeoutTask != null) {
            handler.removeCallbacks(sendTimeoutTask);
            sendTimeoutTask = null;
        }
        if (sendFailTask != null) {
            handler.removeCallbacks(sendFailTask);
            sendFailTask = null;
        }
    }

    private ImageButton searchButton;
    private Toast hintToast;
    private Runnable searchTimeoutTask;
    private Runnable timeoutCheckTask;
    private Runnable openDoorTimeoutTask;
    private Runnable sendTimeoutTask;
    private Runnable sendFailTask;
    private Runnable pendingTask;
    private Runnable resetTask;
    /**
     * Starts LongRunningService half a second after the call; every caller checks the
     * BackGroundSet preference first.
     */
    public void startBackgroundService() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, LongRunningService.class);
                startService(intent);
            }
        }, 500);
    }


    // 按钮触摸事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing paints the key grey; releasing restores light grey on the back key and a
        // lighter colour on digit keys.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xFFBFBFBF);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.btn_back) {
                v.setBackgroundColor(0xFFE0E0E0);
            } else {
                v.setBackgroundColor(0xFFF5F6F5);
            }
        }
        // Returning false leaves the event unconsumed, so the click listener still runs.
        return false;
    }

    // 按钮点击事件
    @Override
    public void onClick(View v) {
        int numberSelected = 0;
        if (v.getId() == R.id.btn_back) {
            // Erasing a digit unlights the dot at the new length. Example: "123" becomes "12" and
            // dot 2 clears; with zero or one digit the password becomes empty and dot 0 clears.
            if (password.length() <= 1) {
                password = "";
                passwordViews[0]
                        .setBackgroundResource(R.drawable.password_unselected);
            } else {
                password = password.substring(0, password.length() - 1);
                passwordViews[password.length()]
                        .setBackgroundResource(R.drawable.password_unselected);
            }
        } else if (v.getId() == R.id.btn_setting) {
            // resetState cancels this screen's timers and BLE link before the settings screen
            // opens and this one finishes.
            resetState();

            Intent i = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(i);
            LogUtil.logVerbose("MainActivity", "onClick: 进入手机设置");
            finish();
        } else if (v.getId() == R.id.btn_search) {
            // The search screen needs Bluetooth on, so with the adapter off only a toast is shown
            // and this screen stays.
            if (!bluetoothAdapter.isEnabled()) {
                showToast("蓝牙尚未开启，请手动开启蓝牙");
            } else {
                resetState();
                Intent intent = new Intent(MainActivity.this, SearchingActivity.class);
                startActivity(intent);
                LogUtil.logVerbose("MainActivity", "进入设置模式");
                finish();
            }
        } else {
            switch (v.getId()) {
                case R.id.btn_one:
                    numberSelected = 1;
                    break;
                case R.id.btn_two:
                    numberSelected = 2;
                    break;
                case R.id.btn_three:
                    numberSelected = 3;
                    break;
                case R.id.btn_four:
                    numberSelected = 4;
                    break;
                case R.id.btn_five:
                    numberSelected = 5;
                    break;
                case R.id.btn_six:
                    numberSelected = 6;
                    break;
                case R.id.btn_seven:
                    numberSelected = 7;
                    break;
                case R.id.btn_eight:
                    numberSelected = 8;
                    break;
                case R.id.btn_nine:
                    numberSelected = 9;
                    break;
                case R.id.btn_zero:
                    numberSelected = 0;
                    break;
                default:
                    break;
            }
            // Appends the digit and lights the dot at the new last index; the keys are disabled
            // once six digits are in, which keeps the index within the six dots.
            password = password + numberSelected;
            passwordViews[password.length() - 1]
                    .setBackgroundResource(R.drawable.password_selected);
            if (password.length() == 6) {
                // The sixth digit locks the keypad, then one of three paths runs: with Bluetooth
                // off the entry is cleared and permission and adapter are checked again, a
                // received challenge sends at once, and otherwise the user is prompted to come
                // closer while timers wait.
                disableControlsAndSearch();
                //蓝牙关闭,通知用户重新打开
                if (!bluetoothAdapter.isEnabled()) {
                    // 系统蓝牙被关闭，重置密码，允许重试
                    password = "";
                    for (View view : passwordViews) {
                        view.setBackgroundResource(R.drawable.password_unselected);
                    }
                    enableControls();
                    checkBluetoothPermission();
                } else if (state == WRITEFEEDBACK) {
                    // 已收到门锁信息，直接发送密码
                    if (state != WRITEFRESULT) {
                        disableControlsAndSearch();
                        sendPassword();
                    }
                } else {
                    // 还未收到门锁信息，提示靠近门锁
                    showHint();
                    // Seven seconds after the sixth digit the hint shows again unless the
                    // handshake has moved on; seven seconds after that the no-lock dialog appears,
                    // with no mark, one or two exclamation marks for scanning, connecting and any
                    // other connState.
                    searchTimeoutTask = new Runnable() {
                        public void run() {
                            if (state != WRITEFEEDBACK && errorState != SENDFAIL && errorState != WRITEFAIL && state != PASSPAIL) {
                                showHint();
                            }
                            timeoutCheckTask = new Runnable() {
                                public void run() {
                                    // The check stays silent once pendingTask is set, the
                                    // challenge has arrived, a final result was recorded, or state
                                    // is PASSPAIL.
                                    if (pendingTask != null || state == WRITEFEEDBACK || errorState == SENDFAIL || errorState == WRITEFAIL || state == PASSPAIL) {
                                        return;
                                    }
                                    if (connState == BLESCANNING) {
                                        showResultDialog("没有探测到门锁，请重试");
                                    } else if (connState == BLECONNECTING) {
                                        showResultDialog("没有探测到门锁，请重试!");
                                    } else {
                                        showResultDialog("没有探测到门锁，请重试!!");
                                    }
                                }

                            };
                            handler.postDelayed(timeoutCheckTask, 7000);
                        }
                    };
                    handler.postDelayed(searchTimeoutTask, 7000);
                }
            }
        }
    }

    /**
     * Shows a long toast near the top, a tenth of the screen height down. Example: on a
     * 1920-pixel-high display it sits 192 pixels from the top.
     */
    private void showHint() {
        // 蓝牙还未获取到锁的MAC
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        hintToast = Toast.makeText(getApplicationContext(), "请将手机靠近门锁刷卡区", Toast.LENGTH_LONG);
        hintToast.setGravity(Gravity.TOP, 0, screenHeight / 10);
        hintToast.show();
    }

    private void sendPassword() {
        // Encrypts the template from handleFrame in place, so it must run at most once per
        // challenge; setting state to WRITEFRESULT below stops both callers from calling it again.
        byte[] encryptContent = new byte[24];
        byte[] sessionKey = getSessionKey();
        // Uses the static key set by initData, copied into bytes 16 to 23 before the encryption
        // step.
        System.arraycopy(sessionKey, 0, frameBuffer, 16, 8); // session key
        // Only the first three bytes of the packed password are copied, into offsets 24 to 26;
        // bytes 27 to 31 stay zero.
        byte[] packedPassword = ByteUtils.packDigits(password); // hex内容
        System.arraycopy(packedPassword, 0, frameBuffer, 24, 3); // 密码hex
        // Bytes 8 to 31 (challenge, session key, password) are encrypted together with k2; the
        // copy back skips the first output byte, so the result must be at least 25 bytes long.
        System.arraycopy(frameBuffer, 8, encryptContent, 0, 24);
        encryptContent = CipherUtil.encrypt(encryptContent, k2);
        System.arraycopy(encryptContent, 1, frameBuffer, 8, 24);
        // Same checksum rule as the start frame, but over bytes 4 to 31, stored at byte 32.
        int xor = 0xff;
        for (int a = 4; a < 32; a++) {
            xor ^= frameBuffer[a];
        }
        frameBuffer[32] = (byte) xor;
        // splitData cuts the 34-byte frame into chunks for BLE writes, and writeFrames sends the
        // first two.
        frameChunks = BluetoothFrameData.splitData(frameBuffer);
        writeFrames(frameChunks);
        state = WRITEFRESULT;
        // Two seconds without a result resends the same chunks once; two seconds after that, still
        // without a result, the failure dialog ends the attempt.
        sendTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (state == WRITEFRESULT) {
                    writeFrames(frameChunks);
                    sendFailTask = new Runnable() {
                        @Override
                        public void run() {
                            if (state == WRITEFRESULT) {
                                showResultDialog("未探索到门锁，请重试！");
                            }
                        }
                    };
                    handler.postDelayed(sendFailTask, 2 * 1000);
                }
            }
        };
        handler.postDelayed(sendTimeoutTask, 2 * 1000);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: presses at 0 and 1500 ms exit; presses at 0
        // and 2500 ms each show the hint, the second starting a new window. The first press also
        // clears the no_register count.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            SpUtils.remove(getApplicationContext(), "no_register", noRegisterCount);
            Toast.makeText(getApplicationContext(), "再点击一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // Leaving by back starts the background service when BackGroundSet is on, then tears
            // everything down and finishes.
            backgroundEnabled = SpUtils.getBoolean(getApplicationContext(), "BackGroundSet", false);
            if (backgroundEnabled) {
                startBackgroundService();
            }
            resetState();
            finish();
        }
    }

    @Override
    protected void onPause() {
        LogUtil.logVerbose("MainActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.logDebug("MainActivity", "onStop");
        super.onStop();
        LogUtil.logVerbose("MainActivity", "调用了onStop");
        // With both receivers dropped while hidden, Home and service-start broadcasts are ignored
        // until onStart registers them again.
        if (systemDialogReceiver != null) {
            unregisterReceiver(systemDialogReceiver); //解除广播
            systemDialogReceiver = null;
        }
        if (stopServiceReceiver != null) {
            LogUtil.logVerbose("MainActivity", "注销监听程序的监听的广播");
            unregisterReceiver(stopServiceReceiver);
            stopServiceReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logVerbose("MainActivity", "调用了onDestroy");
        // releaseBle unregisters the Home-key and stop-service receivers too, and releases the
        // GATT receiver and the binding that a screen destroyed without resetState still holds.
        releaseBle();
    }

    /**
     * Reads the "reason" extra of ACTION_CLOSE_SYSTEM_DIALOGS to tell the Home key from the
     * recent-apps key; both clear the no_register count, reset and finish, and only Home may start
     * the background service.
     */
    class SystemDialogReceiver extends BroadcastReceiver {
        private String reason;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    SpUtils.remove(getApplicationContext(), "no_register", noRegisterCount);
                    // Home 键
                    backgroundEnabled = SpUtils.getBoolean(getApplicationContext(), "BackGroundSet", false);
                    LogUtil.logVerbose("MainActivity", "bgControl=" + backgroundEnabled);
                    if (backgroundEnabled) {
                        startBackgroundService();
                    }
                    resetState();
                    finish();
                } else if ("recentapps".equals(reason)) {
                    SpUtils.remove(getApplicationContext(), "no_register", noRegisterCount);
                    resetState();
                    finish();
                }
            }
        }
    }

    //服务启动时的广播接收器
    class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //接收到广播数据后就停止该服务
            Intent service = new Intent(MainActivity.this, LongRunningService.class);
            // Registered from onStart to onStop; during that span LongRunningService is stopped
            // each time its start broadcast arrives.
            stopService(service);
        }
    }
}
