/*
 * Lets the user pick a stored non-H200 lock and fetch its repair status from a server. initViews
 * fills the spinner. onItemSelected turns the chosen lock's serial bytes into an ASCII string and
 * clears the result fields. The query button sends that serial as QueryRepairProgress from a new
 * thread, then writes the returned order number, state, time and worker into the text views.
 * Network state is watched two ways: onStart shows a confirm dialog offering the wireless settings
 * when offline, and a connectivity receiver registered in onCreate dismisses it once a network is
 * available. The confirmDialog field is shared by onStart, the receiver and onDestroy, and each
 * sets it to null after dismissing.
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
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.BaseApplication;
import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.RepairsServiceOnlineLockAdapter;
import cn.edu.galtanex.peric_lock.common.net.NetworkUtil;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.OkHttpUtils;
import cn.edu.galtanex.peric_lock.util.OkHttpUtils.ResultCallback;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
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

/**
 * 门锁维修进度的页面
 */
public class RepairProgessActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener{

    private ImageButton backButton;
    private TextView backText;//返回
    private Spinner lockSpinner;//门锁名称
    private Button queryButton;//查询
    /**
     * Empty until a spinner item is selected; queryRepairProgress refuses to query while it is
     * empty.
     */
    private String lockSerial;//门锁序列号

    private TextView repairNumberText;//维修单号
    private TextView repairStateText;//维修状态
    private TextView repairTimeText;//维修时间
    private TextView repairWorkerText;//维修人
    private TextView workerPhoneText;//维修人手机号

    private int repairId;//维修单号
    /**
     * Starts at 3, outside the 0 to 2 range the response handling maps to text; any other received
     * value leaves the state text empty.
     */
    private int progress =3;//维修状态：0 正在安排维修 1 正在维修 2 维修完成
    private String repairTime;//维修时间
    private String workerName;//维修人姓名
    private String workerPhone;//维修人手机号

    private Dialog loadingDialog;
    private ConfirmDialog confirmDialog;//网络未打开的提示
    private NetworkChangeReceiver receiver;//注册广播
    private IntentFilter filter;

    /**
     * Holds the no-network toast while it is showing, so repeated presses do not stack toasts; its
     * dismiss listener resets it to null.
     */
    private ToastBuilder toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repait_progess);
        initViews();
        // Listens for connectivity changes for the whole life of the page; the receiver is
        // unregistered in onDestroy.
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, filter);

    }

    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

        repairNumberText = (TextView)findViewById(R.id.tv_repair_number);
        repairStateText = (TextView)findViewById(R.id.tv_repair_state);
        repairTimeText = (TextView)findViewById(R.id.tv_repair_time);
        repairWorkerText = (TextView)findViewById(R.id.tv_repair_worker);
        workerPhoneText = (TextView)findViewById(R.id.tv_worker_phone);

        queryButton = (Button)findViewById(R.id.btn_query);
        queryButton.setOnClickListener(this);

        lockSpinner = (Spinner)findViewById(R.id.spinner_lock);
        lockSpinner.setDropDownWidth(Spinner.LayoutParams.MATCH_PARENT);//设置下拉框的宽度
        LockDal dal = new LockDal(this);
        List<LockModel> datas = new ArrayList<>();
        datas = dal.findAll();

        //需要过滤掉蓝牙锁、类型为H200的是蓝牙锁
        String type = "H200";
        List<LockModel> newDatas = new ArrayList<>();
        // Locks with null type bytes, or whose type decodes to H200, are left out of the spinner.
        for (LockModel lockModel : datas) {
            LogUtil.logDebug("RepairProgessActivity", "initView:  type:  " + lockModel.toString());
            if (lockModel.getType() != null) {//含类型的锁
                //类型为H200才是蓝牙锁
                LogUtil.logDebug("RepairProgessActivity", "initView:  type:  " + Arrays.toString(lockModel.getType()));
                try {
                    type = new String(lockModel.getType(), "ASCII");
                    LogUtil.logDebug("RepairProgessActivity", "initView:  type:  " + type);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(!"H200".equals(type)){
                    newDatas.add(lockModel);//如果是蓝牙锁就不添加
                }
            }
        }

        // Names sort in descending order; a null name throws inside compareTo, which is only
        // logged, and the list order is then not guaranteed.
        try {
            Collections.sort(newDatas, new RepairLockNameComparator());
        } catch (Exception e) {
            //出现了名称为空的情况  安装了最早的蓝牙门锁
            LogUtil.logError("RepairProgessActivity", "initViews:  出现了名称为空的情况 安装了最早的蓝牙门锁");
        }
        RepairsServiceOnlineLockAdapter datasourceAdapter = new RepairsServiceOnlineLockAdapter(this, newDatas);
        lockSpinner.setAdapter(datasourceAdapter);//添加适配器
        lockSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the page, so the check repeats after the user comes back from
        // the settings screen.
        boolean isNet = NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext());//判断网络
        if (!isNet) {
            // Only one dialog exists at a time; the receiver, or a later onStart that finds a
            // network, dismisses it and clears the field so a new one can be built next time.
            if (confirmDialog == null) {
                confirmDialog = new ConfirmDialog(this, R.style.dialog, "报修状态功能需要联网，请打开网络", false, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            LogUtil.logDebug("RepairProgessActivity", "onClick:  confirm ："+confirm);
                            try {
                                // The settings screen is opened only when the user confirms; any
                                // failure to start it is silently ignored.
                                if (Build.VERSION.SDK_INT >= 10) {
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }
                            } catch (Exception ex) {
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
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        }
        if (v.getId() == R.id.btn_query) {
            queryRepairProgress();
        }
    }

    private void queryRepairProgress() {
        // A selected lock is required; its serial is the only query parameter.
        if (TextUtils.isEmpty(lockSerial)) {
            showLongToast("请选择门锁");
            return;
        }
        final HashMap<String, Object> queryParams = new HashMap<>();
        queryParams.put("lockSerial", lockSerial);//门锁序列号

        //当前是否有网
        boolean isNet = NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext());//判断网络
        // Offline presses show at most one toast and never start the request.
        if (!isNet) {//没有网络提示
            LogUtil.logDebug("RepairProgessActivity", "repair: 没有网络");
            if (toast == null) {
                toast = ToastBuilder.with(this)
                        .setType(1)
                        .setMessage("请打开网络")
                        .setPosition(0)
                        .setDuration(2000)
                        .setDismissListener(new ToastBuilder.ToastDismissListener() {
                            @Override
                            public void onDismiss(ToastBuilder toast) {
                                if (RepairProgessActivity.this.toast != null) {
                                    RepairProgessActivity.this.toast = null;
                                }
                            }
                        });
                toast.show();
            }
            return;//没有网络直接返回
        }

        /**
         * 当前有网的话
         */
        showLoading(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils.instance.request("QueryRepairProgress", 1, queryParams, new ResultCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        hideLoading();
                        String backResult = (String) response;
                        try{
                            if (!TextUtils.isEmpty(backResult)) {
                                LogUtil.logDebug("RepairProgessActivity", "handleUserTResponse: result" + response);

                                JSONObject customJson = new JSONObject(backResult);
                                LogUtil.logDebug("RepairProgessActivity", "handleUserTResponse: customJson:  " + customJson);
                                String state = "";

                                // A missing or null result field is ignored with no message. Flag
                                // 1 fills the fields, 0 reports a failed query, and any other
                                // value reports that the lock has no repair order.
                                if (!customJson.isNull("result")){
                                    int flag = customJson.getInt("result");

                                    LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: flag = " + flag);
                                    if (1 == flag) {
                                        // Worker fields are reset for each response, so a status 0
                                        // reply shows the placeholder worker text and an empty
                                        // phone instead of stale values.
                                        workerName = "";
                                        workerPhone = "";
                                        // id, progress and repairTime are required when the flag
                                        // is 1; a missing key throws JSONException before any view
                                        // is updated.
                                        repairId = customJson.getInt("id");
                                        progress = customJson.getInt("progress");
                                        repairTime = customJson.getString("repairTime");

                                        LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: id = " + repairId);
                                        LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: progress = " + progress);
                                        LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: repairTime = " + repairTime);

                                        repairNumberText.setText(String.valueOf(repairId));

                                        if (progress==0){
                                            //正在安排维修
                                            state = "正在安排维修";
                                        }else if(progress==1){
                                            // Worker name and phone are read only for progress 1
                                            // and 2; a missing key there throws after the order
                                            // number is already shown.
                                            workerName = customJson.getString("worker");
                                            workerPhone = customJson.getString("workerPhone");
                                            //正在维修
                                            state = "正在维修中";
                                        }else if (progress ==2){
                                            workerName = customJson.getString("worker");
                                            workerPhone = customJson.getString("workerPhone");
                                            //维修完成
                                            state="已维修完成";
                                        }
                                        LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: worker = " + workerName);
                                        LogUtil.logDebug("RepairProgessActivity", "onReqSuccess: workerPhone = " + workerPhone);

                                        repairStateText.setText(state);
                                        repairTimeText.setText(repairTime);
                                        // An empty worker name shows the arranging-staff
                                        // placeholder; an empty phone clears the phone view.
                                        if (!TextUtils.isEmpty(workerName)){
                                            repairWorkerText.setText(workerName);
                                        }else {
                                            repairWorkerText.setText("正在安排维修人员");
                                        }
                                        if (!TextUtils.isEmpty(workerPhone)){
                                            workerPhoneText.setText(workerPhone);
                                        }else{
                                            workerPhoneText.setText("");
                                        }
                                    } else if (0 == flag) {
                                        ToastBuilder
                                                .with(RepairProgessActivity.this)
                                                .setType(3)
                                                .setMessage("门锁维修进度查询失败，请稍候重试")
                                                .setPosition(0)
                                                .setDuration(2000)
                                                .setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {

                                                    }
                                                })
                                                .show();
                                    } else {
                                        //门锁没有报修
                                        ToastBuilder
                                                .with(RepairProgessActivity.this)
                                                .setType(3)
                                                .setMessage("您的门锁没有报修。")
                                                .setPosition(0)
                                                .setDuration(2000)
                                                .setDismissListener(new ToastBuilder.ToastDismissListener() {
                                                    @Override
                                                    public void onDismiss(ToastBuilder toast) {
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                        }catch (Exception e){
                            // Parsing errors are only printed; the loading dialog was already
                            // dismissed at the top of onSuccess.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String msg) {
                        // Transport failures close the loading dialog and show a longer error
                        // toast; result fields from an earlier query stay as they were.
                        hideLoading();
                        LogUtil.logError("RepairProgessActivity", "onReqFailed: 失败  errorMsg = " + msg);
                        ToastBuilder.with(RepairProgessActivity.this)
                                .setType(1)
                                .setMessage("服务器访问失败，请稍检查网络。")
                                .setPosition(0)
                                .setDuration(3500)
                                .setDismissListener(new ToastBuilder.ToastDismissListener() {
                                    @Override
                                    public void onDismiss(ToastBuilder toast) {
                                    }
                                })
                                .show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinner_lock) {
            LockModel lockModel = (LockModel) parent.getItemAtPosition(position);
            LogUtil.logDebug("RepairProgessActivity", "onItemSelected:  " + lockModel.toString());
            byte[] serialBytes = lockModel.getSerial();
            try {
                // Serial bytes are decoded as ASCII; if that charset were unsupported, a fixed
                // placeholder serial is used instead.
                lockSerial = new String(serialBytes,"ASCII");
            } catch (UnsupportedEncodingException e) {
                lockSerial = "000000000000";
                e.printStackTrace();
            }

            // Results for the previous lock are cleared so they are not shown against the new
            // selection.
            if (repairNumberText!=null){
                repairNumberText.setText("");
            }
            if (repairStateText!=null){
                repairStateText.setText("");
            }
            if (repairTimeText!=null){
                repairTimeText.setText("");
            }
            if (repairWorkerText!=null){
                repairWorkerText.setText("");
            }
            if (workerPhoneText!=null){
                workerPhoneText.setText("");
            }

            LogUtil.logDebug("RepairProgessActivity", "onItemSelected: lockSerial = " + lockSerial);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The offline dialog is dismissed before the page goes away, and the receiver registered
        // in onCreate is unregistered to pair with it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    static class RepairLockNameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            LockModel value1 = (LockModel) lhs;
            LockModel value2 = (LockModel) rhs;
            // Same descending-by-name order as the other lock pages: the second lock's name is
            // compared with the first's.
            return value2.getLockName().compareTo(value1.getLockName());
        }
    }

    @SuppressWarnings("deprecation")
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                LogUtil.logDebug("RepairProgessActivity", "onReceive: 网络能用了");
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
            }
        }
    }


    private void showLoading(Context context) {
        // A new dialog replaces the field on every query.
        loadingDialog = LoadingDialog.create(context, "查询中...", false, null);
    }

    private void hideLoading() {
        // Dismisses without clearing the field, so a second call dismisses the same dialog again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
