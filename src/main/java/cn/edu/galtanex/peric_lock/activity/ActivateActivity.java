/*
 * Collects a contact name, phone and address, combines them with the lock serial, verification
 * code and initialization time from the starting Intent, and asks the server through OkHttpUtils
 * for an activation code. A successful reply returns the code to the caller as result 1 in an
 * Intent extra, while leaving without one sets result 6. When there is no network, or requests
 * keep failing, the user is offered ActivateByHumanActivity, started for request 5, which can push
 * a code back through the static instance into sendActivateCode. A connectivity receiver, the
 * dialogs and the loading box are shared state that cleanup releases, with the destroy flag
 * stopping onDestroy from running it a second time.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.BaseApplication;
import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.common.net.NetworkUtil;
import cn.edu.galtanex.peric_lock.util.DeviceInfoUtil;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.OkHttpUtils;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.view.ConfirmDialog;
import cn.edu.galtanex.peric_lock.view.LoadingDialog;
import cn.edu.galtanex.peric_lock.view.ToastBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the click listener for its own views, so onClick tells them apart by view id.
 */
public class ActivateActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ActivateActivity";

    // 门锁的序列号
    private String lockSerial;
    // 锁的验证码
    private String verifyCode;
    // 用户输入的姓名
    private String userName;
    // 用户输入的的电话
    private String userPhone;
    // 用户输入的 地址
    private String userAddress;
    /**
     * The phone's current time when the page opened, from DeviceInfoUtil; it is sent as lockTime
     * and must be non-empty for submit to proceed.
     */
    private String lockTime;
    // 由传入的门锁初始化时间格式化而来
    private String appTime;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;
    // 激活按钮
    private Button commitButton;
    // 返回按钮
    private ImageButton backButton;
    private TextView backText;
    private Handler handler = new Handler();
    // 网络提示框，也用作退出确认框
    private ConfirmDialog networkDialog;
    // 网络广播相关
    private IntentFilter intentFilter;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Kept so either request callback, or cleanup, can close the box opened by showLoading.
     */
    private Dialog loadingDialog;
    // 用于放置返回的参数
    private String serverTime;
    /**
     * Filled from the server reply when result is 1, 3 or 7, or by onActivityResult from the
     * manual page; sendActivateCodeBack reads it.
     */
    private String activeCode;
    // 设备激活的返回结果
    private int flag;
    // 人工激活提示对话框
    private ConfirmDialog humanDialog;
    /**
     * Set by cleanup so onDestroy skips a second cleanup, which would otherwise try to unregister
     * the receiver again.
     */
    private boolean destroy;
    // 网络请求失败的提示次数，0 表示尚未提示过
    private int netErrorCount = 0;
    /**
     * Static handle set in onCreate and cleared in cleanup; the manual activation page calls
     * sendActivateCode through it.
     */
    public static ActivateActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        LogUtil.logDebug(TAG, "onCreate: 进入");
        // Published before the views are built so the manual page can reach this activity as soon
        // as it exists.
        instance = this;
        // 加载获取传入的数据
        loadIntentData();
        // 初始化视图
        initViews();
        // The receiver is registered here and unregistered only in cleanup, which keeps the two
        // calls paired over the activity's life.
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 检查网络是否可用
        if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            if (networkDialog == null) {
                networkDialog = new ConfirmDialog(ActivateActivity.this, R.style.dialog, "当前网络不可用，请检查你的网络设置", false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            LogUtil.logDebug(TAG, "onClick:  confirm ：" + confirm);
                            try {
                                // The settings screen is opened only from API 10 on, and any
                                // exception from startActivity is swallowed so a click on the
                                // dialog cannot crash the page.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                networkDialog.setTitleText("打开网络").show();
            }
        } else {
            // With the network available, any dialog still held from an earlier start is closed
            // and dropped.
            if (networkDialog != null) {
                networkDialog.dismiss();
                networkDialog = null;
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        byte[] lockNum = intent.getByteArrayExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL");
        byte[] lockVerifyCode = intent.getByteArrayExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE");
        byte[] lockInitTime = intent.getByteArrayExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME");
        // A missing extra falls back to the string "0", which passes submit's emptiness check;
        // only a present but empty array yields an empty serial that submit rejects.
        if (lockNum != null) {
            try {
                lockSerial = new String(lockNum, "ASCII");
            } catch (UnsupportedEncodingException e1) {
                lockSerial = "0";
                e1.printStackTrace();
            }
        } else {
            lockSerial = "0";
        }
        if (lockVerifyCode != null) {
            try {
                verifyCode = new String(lockVerifyCode, "ASCII");
            } catch (UnsupportedEncodingException e1) {
                verifyCode = "0";
                e1.printStackTrace();
            }
        } else {
            verifyCode = "0";
        }
        if (lockInitTime != null) {
            // The hex string is cut into six two-character pairs read as year, month, day, hour,
            // minute and second, with "20" prefixed; for example "aabbccddeeff" becomes
            // "20aa-bb-cc dd:ee:ff". Fewer than 12 characters makes substring throw.
            String timeStr = HexUtils.bytesToHex(lockInitTime);
            appTime = "20" + timeStr.substring(0, 2) + "-" +
                    timeStr.substring(2, 4) + "-" +
                    timeStr.substring(4, 6) + " " +
                    timeStr.substring(6, 8) + ":" +
                    timeStr.substring(8, 10) + ":" +
                    timeStr.substring(10, 12);
        } else {
            appTime = "0";

        }
        // Taken from the phone's clock at page open, not read from the lock.
        lockTime = DeviceInfoUtil.getCurrentTime();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        nameInput = (EditText) findViewById(R.id.et_user_name);
        // The inputs are prefilled with the values saved by the last submit that passed
        // validation, or left empty when none was saved.
        if (nameInput != null) {
            nameInput.setText(SpUtils.getString(getApplication(), "activate_ume", ""));
        }
        phoneInput = (EditText) findViewById(R.id.et_user_phone);
        if (phoneInput != null) {
            phoneInput.setText(SpUtils.getString(getApplication(), "activate_user_phone", ""));
        }
        addressInput = (EditText) findViewById(R.id.et_user_address);
        if (addressInput != null) {
            addressInput.setText(SpUtils.getString(getApplication(), "activate_user_address", ""));
        }
        commitButton = (Button) findViewById(R.id.btn_commmit);
        commitButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        // 覆盖上面设置的监听，点击返回图标不做任何处理
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both back controls lead to the exit confirmation in onBackPressed rather than finishing
        // directly.
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_commmit) {
            submit();
        }
    }

    /**
     * 校验输入并提交激活申请
     */
    private void submit() {
        // 获取输入框的内容
        userName = nameInput.getText().toString();
        userPhone = phoneInput.getText().toString();
        userAddress = addressInput.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            showToast("联系人不能为空");
        } else if (TextUtils.isEmpty(userPhone)) {
            showToast("联系电话不能为空");
        } else if (userPhone.length() < 11) {
            showToast("请输入正确的联系电话");
        } else if (TextUtils.isEmpty(lockSerial)) {
            showToast("门锁序列号获取失败，请退出后重试");
        } else if (TextUtils.isEmpty(verifyCode)) {
            showToast("验证信息获取失败，请退出后重试");
        } else if (TextUtils.isEmpty(lockTime)) {
            showToast("门锁启用时间获取失败，请退出后重试");
        } else {
            // 保存用户输入的信息
            SpUtils.putString(getApplication(), "activate_ume", userName);
            SpUtils.putString(getApplication(), "activate_user_phone", userPhone);
            SpUtils.putString(getApplication(), "activate_user_address", userAddress);
            // 准备上传的数据
            final HashMap<String, Object> params = new HashMap<>();
            params.put("lockSerial", lockSerial);
            params.put("verifyCode", verifyCode);
            params.put("userName", userName);
            params.put("userPhone", userPhone);
            params.put("address", userAddress);
            params.put("lockTime", lockTime);
            params.put("appTime", appTime);

            // Offline, no request is made at all; the user is offered manual activation instead,
            // and confirming opens the manual page.
            if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
                humanDialog = new ConfirmDialog(ActivateActivity.this, R.style.dialog, "使用人工激活？人工激活需要联系工作人员。", false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            LogUtil.logDebug(TAG, "onClick:  confirm ：" + confirm);
                            startHumanActivation();
                            if (humanDialog != null) {
                                humanDialog.dismiss();
                                humanDialog = null;
                            }

                        }
                    }
                });
                humanDialog.setTitleText("未检测到网络").show();
            } else {
                // 显示动画提示框
                showLoading(ActivateActivity.this);
                // 开启线程请求服务器
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the loading box is closed, nothing further is shown if the body is
                        // empty or has no "result" field; one that fails to parse shows the
                        // failure toast.
                        OkHttpUtils.instance.request("LockActive", 1, params, new OkHttpUtils.ResultCallback() {

                            @Override
                            public void onSuccess(Object response) {
                                // Closing the loading box before parsing means it disappears even
                                // when the body is empty or fails to parse.
                                dismissLoading();
                                String result = (String) response;
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        LogUtil.logDebug(TAG, "onReqSuccess: result" + response);
                                        JSONObject customJson = new JSONObject(result);
                                        LogUtil.logDebug(TAG, "onReqSuccess: customJson:  " + customJson);
                                        if (!customJson.isNull("result")) {
                                            // A non-numeric "result" throws here and ends in the
                                            // catch below, which shows the failure toast.
                                            flag = Integer.parseInt(customJson.getString("result"));
                                            LogUtil.logDebug(TAG, "onReqSuccess: flag  " + flag);
                                            // 激活成功
                                            if (flag == 1 || flag == 3) {
                                                // 保存对应数据
                                                if (!customJson.isNull("serverTime")) {
                                                    serverTime = customJson.getString("serverTime");
                                                }
                                                // With no "activeCode" the failure toast is shown
                                                // and no code goes back.
                                                if (!customJson.isNull("activeCode")) {
                                                    activeCode = customJson.getString("activeCode");
                                                }
                                                if (TextUtils.isEmpty(activeCode)) {
                                                    showToast("激活失败，请联系售后人员");
                                                    return;
                                                }
                                                // The code goes back only after this 2000 ms toast
                                                // is dismissed, so the page stays open until then.
                                                ToastBuilder.with(ActivateActivity.this).setType(1).setMessage("激活码申请成功，现在去激活门锁").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {
                                                        // 将激活码返回给SearchingActivity
                                                        sendActivateCodeBack();
                                                    }
                                                }).show();
                                            } else if (flag == 2) {
                                                // 激活失败，门锁序列号故障
                                                ToastBuilder.with(ActivateActivity.this).setType(1).setMessage("激活失败，门锁序列号故障。").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    // Empty dismiss listener: after a serial fault the
                                                    // page stays open so the user can retry or go back.
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {

                                                    }
                                                }).show();
                                            } else if (flag == 7) {
                                                // 返回测试激活码成功
                                                if (!customJson.isNull("serverTime")) {
                                                    serverTime = customJson.getString("serverTime");
                                                }
                                                if (!customJson.isNull("activeCode")) {
                                                    activeCode = customJson.getString("activeCode");
                                                }
                                                if (TextUtils.isEmpty(activeCode)) {
                                                    showToast("激活失败，请联系售后人员");
                                                    return;
                                                }
                                                // A test code is announced with toast type 3 and a
                                                // longer 3500 ms display, then returned through
                                                // sendActivateCodeBack exactly as a normal success.
                                                ToastBuilder.with(ActivateActivity.this).setType(3).setMessage("测试激活码申请成功，现在去激活门锁").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {
                                                        sendActivateCodeBack();
                                                    }
                                                }).show();
                                            } else {
                                                ToastBuilder.with(ActivateActivity.this).setType(1).setMessage("激活失败，请联系售后人员").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {

                                                    }
                                                }).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showToast("激活失败，请联系售后人员");
                                    }

                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                LogUtil.logError(TAG, "onReqFailed: 失败  errorMsg = " + errorMsg);
                                // 关闭加载框
                                dismissLoading();
                                // 激活失败
                                // 第一次出现提示激活失败，检查网络连接
                                if (netErrorCount == 0) {
                                    // 显示失败的提示框
                                    ToastBuilder.with(ActivateActivity.this).setType(1).setMessage("网络连接失败，请确定已授予示例App网络使用权限,然后重新激活。").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                        @Override
                                        public void onDismiss(ToastBuilder toast) {
                                            // The counter moves to 1 only when this toast is
                                            // dismissed, so a second error arriving while it is
                                            // still showing repeats this toast instead of offering
                                            // manual activation.
                                            netErrorCount = 1;
                                        }
                                    }).show();
                                } else {
                                    // 再次失败时提示使用人工激活
                                    humanDialog = new ConfirmDialog(ActivateActivity.this, R.style.dialog, "人工激活需要联系工作人员", false, new ConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            if (confirm) {
                                                LogUtil.logDebug(TAG, "onClick:  confirm ：" + confirm);
                                                startHumanActivation();
                                                if (humanDialog != null) {
                                                    humanDialog.dismiss();
                                                    humanDialog = null;
                                                }

                                            }
                                        }
                                    });
                                    // From the second failure on, every error offers manual
                                    // activation, since nothing here resets netErrorCount to 0.
                                    humanDialog.setTitleText("网络连接失败，使用人工激活？").show();

                                }
                            }

                        });
                    }
                }).start();
            }
        }
    }

    /**
     * 启动人工激活页面
     */
    private void startHumanActivation() {
        // Only the serial and verification code travel to the manual page, as String extras;
        // request code 5 routes its result to onActivityResult.
        Intent intent = new Intent(ActivateActivity.this, ActivateByHumanActivity.class);
        intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateByHumanActivity.LOCK_SERIAL", lockSerial);
        intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateByHumanActivity.VERIFY_CODE", verifyCode);
        LogUtil.logDebug(TAG, "onReqFailed: 自动激活失败，现在进入人工激活界面");
        LogUtil.logDebug(TAG, "onReqFailed: lockSerial " + lockSerial);
        LogUtil.logDebug(TAG, "onReqFailed: verifyCode " + verifyCode);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 5, result 7 means the manual page gave up, so this page exits with result 6,
        // and result 1 only stores the returned code in activeCode. Any other result, such as
        // RESULT_CANCELED (0) from a plain back press on that page, leaves this page open.
        if (requestCode == 5) {
            LogUtil.logDebug(TAG, "onActivityResult: 收到人工激活传递回来的结果");
            if (resultCode == 7) {
                LogUtil.logDebug(TAG, "onActivityResult: 通知放弃激活");
                finishWithResult();
            } else if (resultCode == 1) {
                activeCode = data.getStringExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.ACTIVATE_CODE_FROM_SERVER");
            }
        } else {
            // A result for any request code other than 5 also ends this page with result 6.
            finishWithResult();
        }
    }

    @Override
    public void onBackPressed() {
        // 弹出对话框，让用户确定
        networkDialog = new ConfirmDialog(ActivateActivity.this, R.style.dialog, "未完成激活，确定退出？", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    LogUtil.logDebug(TAG, "onClick:  confirm ：" + confirm);
                    finishWithResult();
                }
            }
        });
        networkDialog.setTitleText("退出激活？").show();
    }

    /**
     * 返回结果并关闭页面
     */
    private void finishWithResult() {
        // Result 6 tells the caller that activation was not completed; cleanup runs before finish,
        // and its destroy flag then stops onDestroy from repeating it.
        setResult(6);
        cleanup();
        finish();
    }

    /**
     * 蓝牙中断后被调用
     */
    public void onConnectionBreak() {
        // Unlike finishWithResult, no result is set here, so the caller receives the default
        // RESULT_CANCELED.
        LogUtil.logDebug(TAG, "connectionBreak: 蓝牙中断而引起的 关闭页面");
        cleanup();
        finish();
    }

    /**
     * 清除当次产生的对象
     */
    private void cleanup() {
        // Set first so that a later onDestroy skips this method.
        destroy = true;
        LogUtil.logDebug(TAG, "destory: 调用了 destroy");
        // Cleared early so the manual page can no longer deliver a code to this page.
        instance = null;
        // 关闭网络提示或退出确认对话框
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }
        // 注销网络广播
        if (mNetworkChangeReceiver != null) {
            try {
                LogUtil.logDebug(TAG, "destory: 执行了一次注销");
                // Wrapped in try because unregistering a receiver that is not registered throws
                // IllegalArgumentException; the failure is only logged.
                unregisterReceiver(mNetworkChangeReceiver);
            } catch (Exception e) {
                LogUtil.logError(TAG, "destory: unregisterReceiver操作失败");
                e.printStackTrace();
            }
        }
        // 关闭人工激活提示对话框
        if (humanDialog != null) {
            humanDialog.dismiss();
            humanDialog = null;
        }
        dismissLoading();
        // 关闭人工激活页面
        ActivateByHumanActivity instance = ActivateByHumanActivity.instance;
        if (instance != null) {
            LogUtil.logDebug(TAG, "onReceive: 关闭人工激活页面");
            instance.closePage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that bypass finishWithResult, sendActivateCodeBack and onConnectionBreak,
        // such as the system destroying the activity.
        if (!destroy) {
            cleanup();
        }
    }

    /**
     * 将 激活码放到Intent中，然后返回SearchingActivity
     */
    private void sendActivateCodeBack() {
        // Result 1 with the code under the SearchingActivity key is how success is reported to the
        // caller.
        Intent data = new Intent();
        LogUtil.logDebug(TAG, "sendActivateCodeBack: activeCode = " + activeCode);
        data.putExtra("cn.edu.galtanex.peric_lock.activity.SearchingActivity.ACTIVATE_CODE_FROM_SERVER", activeCode);
        setResult(1, data);
        cleanup();
        finish();
    }

    /**
     * 供人工激活页面调用传递过来
     */
    public void sendActivateCode(String activeCode) {
        LogUtil.logDebug(TAG, "sendActivateCode: 进入发送验证码函数");
        LogUtil.logDebug(TAG, "sendActivateCode: activeCode = " + activeCode);
        // An empty code is ignored and the page stays open; the manual page only calls this after
        // checking for exactly six characters.
        if (!TextUtils.isEmpty(activeCode)) {
            Intent data = new Intent();
            LogUtil.logDebug(TAG, "sendActivateCodeBack: activeCode = " + activeCode);
            data.putExtra("cn.edu.galtanex.peric_lock.activity.SearchingActivity.ACTIVATE_CODE_FROM_SERVER", activeCode);
            setResult(1, data);
            cleanup();
            finish();
        }
    }


    /**
     * An inner class, so it can reach this activity's networkDialog field; it only ever closes
     * that dialog and never shows one.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取系统服务管理网络连接
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络管理者返回正在使用的活动网络
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, hence the null
            // check before isAvailable.
            if (null != networkInfo && networkInfo.isAvailable()) {
                LogUtil.logDebug(TAG, "onReceive: 网络能用了");
                if (networkDialog != null) {
                    networkDialog.dismiss();
                    networkDialog = null;
                }
            }
        }
    }

    // 显示加载界面
    private void showLoading(Context context) {
        loadingDialog = LoadingDialog.create(context, "申请激活码中...", false, null);
    }

    // 关闭加载框
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
