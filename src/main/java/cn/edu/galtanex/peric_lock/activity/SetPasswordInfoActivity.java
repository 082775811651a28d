/*
 * Shows a message screen during password setup, with the content chosen by the "INFO" int extra.
 * Type 1 is the mismatch notice with one button. Type 4 is a yes/cancel prompt about leaving an
 * unfinished registration, and any other value finishes the screen immediately. Choosing yes on
 * type 4 sets result code 6 for the caller, and the static instance lets SetPasswordActivity close
 * this screen when it exits.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

/**
 * 用于在设置手机钥匙密码中间提示信息
 */

public class SetPasswordInfoActivity extends BaseActivity implements View.OnClickListener,
    View.OnTouchListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static SetPasswordInfoActivity instance;

    /**
     * Extra key read in onCreate; a missing extra yields 0, which takes the finish branch.
     */
    public static String EXTRA_INFO_TYPE = "INFO";

    private ImageView iconView;
    private TextView infoText;

    private Button knowButton;
    private Button cancelButton;

    private View dividerView;

    private int infoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.logDebug("SetPasswordInfoActivity", "onCreate:");

        instance = this;
        setContentView(R.layout.activity_set_password_info);

        setStatusBarColor(R.color.masked_top_bg_color);

        iconView = (ImageView) findViewById(R.id.iv_icon);
        infoText = (TextView) findViewById(R.id.tv_info);
        knowButton = (Button) findViewById(R.id.btn_i_know);
        knowButton.setOnClickListener(this);
        knowButton.setOnTouchListener(this);
        cancelButton = (Button) findViewById(R.id.btn_i_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setOnTouchListener(this);
        dividerView = findViewById(R.id.view_divider);

        infoType = getIntent().getIntExtra(EXTRA_INFO_TYPE, 0);
        // 1：两次密码不一致；4：未注册完成时确认返回
        switch (infoType) {
            case 1:
                iconView.setImageResource(R.drawable.warning_icon);
                infoText.setText("两次密码不一致，请重新设置");
                break;
            case 4:
                LogUtil.logDebug("SetPasswordInfoActivity", "onCreate: 处理后退");
                // For type 4 the main button becomes the yes choice, the cancel button and divider
                // are shown, and the icon is removed from the layout with GONE.
                knowButton.setText("是");
                cancelButton.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                infoText.setText("手机钥匙尚未注册成功，是否确定返回？");
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 返回键按退出方式处理
        switch (infoType) {
            case 1:
                finish();
                break;
            case 4:
                finish();
                break;
            default:
                break;
        }
        // Runs for every type after the finish calls above, so back closes the screen without
        // setting a result.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // 点击按钮的行为和后退键是一样的
        if (v.getId() == R.id.btn_i_know) {
            switch (infoType) {
                case 1:
                    finish();
                    break;
                case 4:
                    // 通知父Activity结束Activity
                    setResult(6);
                    finish();
                    break;
            }
        } else if(v.getId() == R.id.btn_i_cancel) {
            // 取消时直接finish，不通知父Activity
            if (infoType == 4) {
                finish();
            }
        }
        // Runs after every click, so each button path also passes through onBackPressed after its
        // own handling.
        onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the two Buttons register this listener, so the cast holds; returning false lets
            // the click still reach onClick.
            v.setBackgroundColor(0xff56d1c2);
            ((Button)v).setTextColor(0xffffffff);
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            v.setBackgroundColor(0x00f2f3f4);
            ((Button)v).setTextColor(0xff000000);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
