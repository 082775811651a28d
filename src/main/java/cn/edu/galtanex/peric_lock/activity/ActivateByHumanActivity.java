/*
 * Shows the lock serial and verification code received from ActivateActivity so the user can
 * obtain an activation code by hand, then reads a six-character code from the input. A valid code
 * is pushed straight into ActivateActivity through its static instance, which returns the code to
 * its own caller and finishes; this page then finishes too. If that instance is gone, a toast is
 * shown and the page exits with result 7, which ActivateActivity reads as giving up on activation.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.view.ConfirmDialog;
import cn.edu.galtanex.peric_lock.view.ToastBuilder;

public class ActivateByHumanActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ActivateByHumanActivity";
    // 人工激活时，显示的序列号，验证码
    private String lockSerial;
    private String verifyCode;
    // 输入的激活码
    private String activateCode;
    private EditText codeInput;
    // 激活按钮
    private Button activateButton;
    private TextView contentText;
    private ImageButton backButton;
    private TextView backText;
    // 提示框
    private ConfirmDialog dialog;
    /**
     * Set in initData; ActivateActivity.cleanup uses it to call closePage.
     */
    public static ActivateByHumanActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_by_human);
        LogUtil.logDebug(TAG, "onCreate: 进入人工激活页面");
        // 初始化数据
        initData();
        // 初始化视图
        initViews();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        instance = this;
        Intent intent = getIntent();
        lockSerial = intent.getStringExtra("cn.edu.galtanex.peric_lock.activity.ActivateByHumanActivity.LOCK_SERIAL");
        verifyCode = intent.getStringExtra("cn.edu.galtanex.peric_lock.activity.ActivateByHumanActivity.VERIFY_CODE");
        LogUtil.logDebug(TAG, "initData: lockSerial = " + lockSerial);
        LogUtil.logDebug(TAG, "initData: verifyCode = " + verifyCode);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        contentText = (TextView) findViewById(R.id.tv_lock_activate_content);
        // A missing extra shows up here as the text "null", because of string concatenation.
        contentText.setText("序列号：" + lockSerial + "\n" + "验证码：" + verifyCode);
        codeInput = (EditText) findViewById(R.id.et_activate_code);
        activateButton = (Button) findViewById(R.id.btn_activate);
        activateButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        } else {
            // 点击激活按钮
            int id = v.getId();
            if (id == R.id.btn_activate) {
                activateLock();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Default behaviour only: the page finishes with RESULT_CANCELED, which ActivateActivity
        // treats as neither giving up nor success, so that page stays open.
        super.onBackPressed();
    }

    /**
     * 返回放弃激活的结果并关闭页面
     */
    private void finishWithResult() {
        // 7 is the give-up code handled in ActivateActivity.onActivityResult.
        setResult(7);
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

    /**
     * 激活锁
     */
    private void activateLock() {
        activateCode = codeInput.getText().toString();
        LogUtil.logDebug(TAG, "activateLock: activateCode = " + activateCode);
        if (TextUtils.isEmpty(activateCode)) {
            showToast("请输入激活码！");
        } else if (activateCode.length() != 6) {
            showToast("请输入6位激活码！");
        } else {
            if (ActivateActivity.instance != null) {
                // The code goes over by a direct call rather than setResult; that call finishes
                // ActivateActivity before this page finishes.
                ActivateActivity.instance.sendActivateCode(activateCode);
                finish();
            } else {
                // With no ActivateActivity to receive the code, this page exits once the 2000 ms
                // toast is dismissed.
                ToastBuilder.with(this).setType(1).setMessage("激活失败").setPosition(0).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                    @Override
                    public void onDismiss(ToastBuilder toast) {
                        finishWithResult();
                    }
                }).show();
            }
        }
    }

    /**
     * 关闭页面
     */
    public void closePage() {
        // Called from ActivateActivity.cleanup; it sets no result.
        finish();
    }
}
