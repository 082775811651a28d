/*
 * Shows the result of adding a phone key, with its text from the "info" extra and its icon from
 * "EXTRA_RESULT". The acknowledge button and the back key share one exit path, which opens
 * MainActivity with a slide animation and finishes this screen.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

/**
 * 添加手机钥匙的所有结果，成功，失败
 */

public class RegisterResultActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private Button knowButton;
    private TextView infoText;
    private ImageView iconView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);
        setStatusBarColor(R.color.masked_top_bg_color);


        knowButton = (Button) findViewById(R.id.btn_i_know);
        knowButton.setOnTouchListener(this);
        knowButton.setOnClickListener(this);


        infoText = (TextView) findViewById(R.id.tv_info);
        iconView = (ImageView) findViewById(R.id.iv_icon);


        Intent intent = getIntent();
        String info = intent.getStringExtra("info");
        infoText.setText(info);

        // Only exactly 1 counts as success; a missing extra defaults to 0, and any value other
        // than 1 shows the error icon.
        int result = intent.getIntExtra("EXTRA_RESULT", 0);
        if (result == 1) {
            //注册成功
            iconView.setImageResource(R.drawable.succeed_icon);
        } else {
            //注册失败
            iconView.setImageResource(R.drawable.error_icon);
        }


    }

    @Override
    public void onClick(View v) {
        // Routed through onBackPressed so the button and the back key leave the same way.
        if (v.getId() == R.id.btn_i_know) {
            //点击了我知道了
            //回到主面板页面 -> 返回键实现
            onBackPressed();
        }
    }


    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called; the default back handling is replaced by starting
        // MainActivity and finishing this screen.
        LogUtil.logDebug("RegisterResultActivity", "onBackPressed: 点击了 注册结果的我知道了");
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Pressed colors on touch down and normal colors on up; returning false keeps the click
        // delivered.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xff56d1c2);
            ((Button) v).setTextColor(0xffffffff);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(0xfff2f3f4);
            ((Button) v).setTextColor(0xff000000);
        }

        return false;
    }
}
