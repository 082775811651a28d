/*
 * Lets the user file an online repair request for one of the locks stored on the device. initViews
 * loads the locks from LockDal, keeps only those whose type bytes decode to something other than
 * "H200", sorts them by name in reverse order and fills the lock spinner. The two spinner
 * listeners keep the selected serial and fault code in fields, and the text fields are prefilled
 * from the SpUtils keys that repair() writes back. repair() validates the form and posts it on a
 * new thread through OkHttpUtils, then maps the numeric "result" of the reply to a toast. A
 * confirm dialog that offers the wireless settings is opened in onStart when there is no network;
 * the registered connectivity receiver closes it, and so do onStart and onDestroy.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.BaseApplication;
import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.RepairsServiceOnlineLockAdapter;
import cn.edu.galtanex.peric_lock.common.net.NetworkUtil;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.OkHttpUtils;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.view.ConfirmDialog;
import cn.edu.galtanex.peric_lock.view.LoadingDialog;
import cn.edu.galtanex.peric_lock.view.ToastBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RepairServiceOnlineActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    private IntentFilter filter;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Non-null only while the no-network prompt is up. onStart tests it so that a second dialog is
     * never stacked on the first, and every path that dismisses it also resets it to null so that
     * a later onStart can show a new one.
     */
    private ConfirmDialog confirmDialog;
    private Button repairButton;
    private Spinner lockSpinner;
    /**
     * ASCII text of the selected lock's serial bytes, set by onItemSelected. It stays null until a
     * lock is selected, and repair() refuses to send while it is empty.
     */
    private String lockSerial;
    /**
     * Entry of R.array.faultcode at the fault spinner's selected position. It is sent as
     * "faultType" and is still null if the spinner never reported a selection.
     */
    private String faultCode;
    private EditText remarksEdit;
    private String remarks;
    private EditText userNameEdit;
    private String userName;
    private EditText userPhoneEdit;
    private String userPhone;
    private EditText addressEdit;
    private String address;
    private ImageButton backButton;
    private TextView backText;
    private ScrollView scrollRepair;
    /**
     * Holds the most recent dialog from showLoadingDialog so that either network callback can
     * close it.
     */
    private Dialog loadingDialog;
    private Spinner faultCodeSpinner;
    private Handler handler = new Handler();
    /**
     * Holds the "open the network" toast while it is visible. Its dismiss listener clears it, so
     * repeated taps while offline show at most one toast at a time.
     */
    private ToastBuilder toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_service_online);
        LogUtil.logDebug("RepairServiceOnlineActivity", "onCreate: 开始");
        // The views must exist before anything touches them. The receiver registered below stays
        // registered until onDestroy, so it can close the no-network dialog at any point in the
        // activity's life.
        initViews();
        //动态注册广播
        //初始化过滤器
        filter = new IntentFilter();
        //监听网络状态变化
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        //创建广播接收者
        networkReceiver = new NetworkChangeReceiver();
        //注册广播接收者、监听网络状态改变
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible. With no network and no dialog already open
        // it shows the prompt; with the network back it closes any prompt left over from an
        // earlier start.
        if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            if (confirmDialog == null) {
                confirmDialog = new ConfirmDialog(this, R.style.dialog, "当前网络不可用，请检查你的网络设置", false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // The listener acts only when confirm is true, by opening the system
                        // wireless settings. Any exception from starting that screen is caught and
                        // ignored, so the dialog callback cannot crash the activity.
                        if (confirm) {
                            LogUtil.logDebug("RepairServiceOnlineActivity", "onClick:  confirm ：" + confirm);
                            //手动打开网络
                            try {
                                if (Build.VERSION.SDK_INT >= 10) {
                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                confirmDialog.setConfirmText("打开网络").show();
            }

        } else {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        scrollRepair = (ScrollView) findViewById(R.id.scrol_repair);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

        repairButton = (Button) findViewById(R.id.btn_repair);
        repairButton.setOnClickListener(this);
        //lock
        lockSpinner = (Spinner) findViewById(R.id.spinner_lock);
        // Makes the lock drop-down as wide as its window.
        lockSpinner.setDropDownWidth(WindowManager.LayoutParams.MATCH_PARENT);
        LockDal lockDal = new LockDal(this);
        List<LockModel> lockList = new ArrayList<>();
        // The list includes every stored lock, Bluetooth locks among them, before filtering.
        List<LockModel> lockModelResultList = lockDal.findAll();//所有门锁列表，包括蓝牙门锁
        List<LockModel> newLockModelResultList = new ArrayList<>();
        String type = "H200";
        for (LockModel lockModel : lockModelResultList) {
            LogUtil.logDebug("RepairServiceOnlineActivity", "initView:  type:  " + lockModel.toString());
            // A lock whose type is null is skipped entirely. A type that decodes to exactly "H200"
            // is also dropped, and any other decoded type keeps the lock in the list.
            if (lockModel.getType() != null) {
                LogUtil.logDebug("RepairServiceOnlineActivity", "initView:  type:  " + Arrays.toString(lockModel.getType()));
                try {
                    type = new String(lockModel.getType(), "ASCII");
                    LogUtil.logDebug("RepairServiceOnlineActivity", "initView:  type:  " + type);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (!"H200".equals(type)) {
                    newLockModelResultList.add(lockModel);
                }
            }
        }

        // The comparator calls compareTo on getLockName, so a lock with a null name throws during
        // the sort. The catch only logs it, and the spinner is filled with the list as it stands.
        try {
            Collections.sort(newLockModelResultList, new LockNameComparator());
        } catch (Exception e) {
            LogUtil.logError("RepairServiceOnlineActivity", "initViews:  出现了名称为空的情况 安装了最早的蓝牙门锁");
        }

        RepairsServiceOnlineLockAdapter adapter = new RepairsServiceOnlineLockAdapter(this, newLockModelResultList);
        lockSpinner.setAdapter(adapter);
        // The activity itself handles lock selections, in onItemSelected further down.
        lockSpinner.setOnItemSelectedListener(this);

        faultCodeSpinner = (Spinner) findViewById(R.id.spinner_fault_code);
        faultCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is used directly as an index into R.array.faultcode, so the spinner's
                // entries must match that array in order and count. For example, position 2 picks
                // the array's third entry.
                int optionId = parent.getId();
                if (optionId == R.id.spinner_fault_code) {
                    String[] code = getResources().getStringArray(R.array.faultcode);
                    LogUtil.logDebug("RepairServiceOnlineActivity", "onItemSelected: code = " + code);
                    faultCode = code[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //remarks
        remarksEdit = (EditText) findViewById(R.id.et_remarks);
        // Each field is prefilled from the value repair() saved on the last accepted submit. The
        // "" default leaves the field empty the first time.
        if (remarksEdit != null) {
            String default_remarks = SpUtils.getString(getApplication(), "repair_service_online_remarks", "");
            remarksEdit.setText(default_remarks);
        }
        // The shared touch listener only logs and returns false, so focus and typing behave
        // normally.
        remarksEdit.setOnTouchListener(this);
        //user name
        userNameEdit = (EditText) findViewById(R.id.et_user_name);
        if (userNameEdit != null) {
            String default_userName = SpUtils.getString(getApplication(), "repair_service_online_user_name", "");
            userNameEdit.setText(default_userName);
        }
        userNameEdit.setOnTouchListener(this);
        //user phone
        userPhoneEdit = (EditText) findViewById(R.id.et_user_phone);
        if (userPhoneEdit != null) {
            String default_user_phoneNO = SpUtils.getString(getApplication(), "repair_service_online_user_phone", "");
            userPhoneEdit.setText(default_user_phoneNO);
        }
        userPhoneEdit.setOnTouchListener(this);

        //address
        addressEdit = (EditText) findViewById(R.id.et_address);
        if (addressEdit != null) {
            String default_address = SpUtils.getString(getApplication(), "repair_service_online_user_address", "");
            addressEdit.setText(default_address);
        }
        addressEdit.setOnTouchListener(this);
        addressEdit.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the lock spinner is handled here. A Spinner reports its initial selection once laid
        // out, so with a non-empty list the first lock becomes lockSerial without any tap from the
        // user. With an empty list nothing is reported, and repair() asks the user to pick a lock.
        int optionId = parent.getId();
        if (optionId == R.id.spinner_lock) {
            LockModel object = (LockModel) parent.getItemAtPosition(position);
            LogUtil.logDebug("RepairServiceOnlineActivity", "onItemSelected:  " + object.toString());
            // The serial bytes are read as ASCII text. If the charset lookup fails, the catch
            // falls back to a serial of twelve zeros.
            byte[] lockSerialF = object.getSerial();
            try {
                lockSerial = new String(lockSerialF, "ASCII");
            } catch (UnsupportedEncodingException e) {
                lockSerial = "000000000000";
                e.printStackTrace();
            }
            LogUtil.logDebug("RepairServiceOnlineActivity", "onItemSelected: lockSerial = " + lockSerial);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //在线报修
    @Override
    public void onClick(View v) {
        // The back icon and the back label both go through onBackPressed, so leaving the screen
        // follows a single path.
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {//返回
            RepairServiceOnlineActivity.this.onBackPressed();
        } else if (v.getId() == R.id.btn_repair) {   //报修
            repair();
        }
    }

    //获得点击事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the touched field still gets focus and
        // clicks.
        LogUtil.logDebug("RepairServiceOnlineActivity", "onTouch: 点击了其中的某一个按键");
        event.getAction();
        return false;
    }

    //报修操作
    private void repair() {
        // The four fields are re-read on every submit, so the last edits are what get validated
        // and sent.
        remarks = remarksEdit.getText().toString();
        userName = userNameEdit.getText().toString();
        userPhone = userPhoneEdit.getText().toString();
        address = addressEdit.getText().toString();
        //备注 是非必填的
        //必填项空提示
        if (TextUtils.isEmpty(userName)) {
            showToast("用户名不能为空");
        } else if (TextUtils.isEmpty(userPhone)) {
            showToast("联系电话不能为空");
        } else if (userPhone.length() < 11) {
            showToast("请输入正确的联系电话");
        } else {
            // The lock check comes after the contact checks. It uses a long toast and stops before
            // anything is saved.
            if (TextUtils.isEmpty(lockSerial)) {
                showLongToast("请选择门锁");
                return;
            }

            //SP 存储
            SpUtils.putString(getApplication(), "repair_service_online_remarks", remarks);
            SpUtils.putString(getApplication(), "repair_service_online_user_name", userName);
            SpUtils.putString(getApplication(), "repair_service_online_user_phone", userPhone);
            SpUtils.putString(getApplication(), "repair_service_online_user_address", address);

            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: lockSerial = " + lockSerial);
            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: faultCode = " + faultCode);
            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: remarks = " + remarks);
            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: userName = " + userName);
            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: userPhone = " + userPhone);
            LogUtil.logDebug("RepairServiceOnlineActivity", "repair: address = " + address);
            // These are the request fields sent to OkHttpUtils. faultType may be null and
            // description may be an empty string.
            final HashMap<String, Object> params = new HashMap<>();
            params.put("lockSerial", lockSerial);
            params.put("userName", userName);
            params.put("userPhone", userPhone);
            params.put("address", address);
            params.put("faultType", faultCode);
            params.put("description", remarks);
            //检查网络状态
            if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
                LogUtil.logDebug("RepairServiceOnlineActivity", "repair: 没有网络");
                // The toast is reused while it is visible, so repeated taps do not queue more
                // toasts.
                if (toast == null) {
                    toast = ToastBuilder.with(this).setType(1).setMessage("请打开网络").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                        @Override
                        public void onDismiss(ToastBuilder toastBuilder) {
                            if (toast != null) {
                                toast = null;
                            }
                        }
                    });
                    toast.show();
                }
            } else {
                //显示进度条
                showLoadingDialog(this);

                final String methodName = "LockRepair";
                final int httpTag = 1;
                //新线程 联网
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpUtils.instance.request(methodName, httpTag, params, new OkHttpUtils.ResultCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                // The dialog is closed before the reply is parsed, so it goes away
                                // even when the result is empty and no message follows.
                                dismissLoadingDialog();

                                String result = (String) response;
                                if (!TextUtils.isEmpty(result)) {
                                    //解析 显示提示
                                    try {
                                        LogUtil.logDebug("RepairServiceOnlineActivity", "handleUserTResponse: result" + response);
                                        JSONObject customJson = new JSONObject(result);
                                        LogUtil.logDebug("RepairServiceOnlineActivity", "handleUserTResponse: customJson:  " + customJson);
                                        // A reply that has no "result" key, or has a null one,
                                        // closes the dialog and shows nothing else.
                                        boolean isNULL = customJson.isNull("result");
                                        if (!isNULL) {
                                            String repairResult = customJson.getString("result");
                                            // The result text must parse as an int; text that is
                                            // not a number throws into the catch below, which
                                            // shows "报修失败". Traced cases: {"result":"1"} reports
                                            // success, {"result":"2"}, "4" and "5" each get their
                                            // own notice for 3.5 s, and {"result":"3"} falls
                                            // through to the generic failure toast.
                                            int repairNumber = Integer.parseInt(repairResult);
                                            if (1 == repairNumber) {
                                                // The activity is finished in the dismiss listener,
                                                // so the success message stays visible for its 2 s
                                                // before the screen closes.
                                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(3).setMessage("报修成功！").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toastBuilder) {
                                                        //关闭当前的页面
                                                        RepairServiceOnlineActivity.this.finish();
                                                    }
                                                }).show();
                                            } else if (2 == repairNumber) {
                                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(3).setMessage("门锁尚未出库").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toastBuilder) {

                                                    }
                                                }).show();
                                            } else if (4 == repairNumber) {
                                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(3).setMessage("门锁未激活不能报修").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toastBuilder) {

                                                    }
                                                }).show();
                                            } else if (5 == repairNumber) {
                                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(3).setMessage("报修已受理，请耐心等待").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toastBuilder) {

                                                    }
                                                }).show();
                                            } else {
                                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(3).setMessage("报修失败").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toastBuilder) {

                                                    }
                                                }).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showToast("报修失败");
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                // On any request error, the dialog closes and a 3.5 s toast asks
                                // the user to check the network. The form stays open with its
                                // values intact, so the user can retry.
                                dismissLoadingDialog();
                                LogUtil.logError("RepairServiceOnlineActivity", "onReqFailed: 失败  errorMsg = " + errorMsg);
                                ToastBuilder.with(RepairServiceOnlineActivity.this).setType(1).setMessage("服务器访问失败，请稍检查网络。").setPosition(0).setDuration(3500).setDismissListener(new ToastBuilder.ToastDismissListener() {
                                    @Override
                                    public void onDismiss(ToastBuilder toastBuilder) {

                                    }
                                }).show();

                            }
                        });
                    }
                }).start();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        RepairServiceOnlineActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The prompt is dismissed here so that its window does not outlive the activity.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (networkReceiver != null) {
            // This pairs with the registration in onCreate, which always sets networkReceiver
            // before this point.
            unregisterReceiver(networkReceiver);
        }
    }

    //显示progressDialog
    private void showLoadingDialog(Context context) {
        // Each call replaces loadingDialog, so dismissLoadingDialog only ever closes the most
        // recent dialog.
        loadingDialog = LoadingDialog.create(context, "报修中...", false, null);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 按锁名倒序比较门锁
     */
    static class LockNameComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            // Reverse order comes from comparing right to left. For names "A" and "B",
            // "B".compareTo("A") is positive, so B sorts first. A null name on the right-hand lock
            // throws a NullPointerException, which initViews catches.
            LockModel left = (LockModel) lhs;
            LockModel right = (LockModel) rhs;
            return right.getLockName().compareTo(left.getLockName());
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only clears the prompt when a network becomes available; losing the
            // network does not show one. The prompt is opened only by onStart.
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                LogUtil.logDebug("RepairServiceOnlineActivity", "onReceive: 网络能用了");
                //提示框 消失
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
            }
        }
    }
}
