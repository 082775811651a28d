/*
 * Prompt screen offering to register a lock or skip it, able to appear over the keyguard and wake
 * the screen. Register checks that Bluetooth is on before opening SearchingActivity. Skip and the
 * back key both open MainActivity with action "CANCEL_REGISTER" and finish this screen. Both
 * buttons share one touch handler that only recolors them.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.edu.galtanex.peric_lock.R;

/**
 * 没有注册锁子的情况下，提示去注册锁子
 */

public class NoRegisterActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private Button registerButton;
    private Button noRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // These flags let the prompt show above the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on while this window is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);


        setContentView(R.layout.activity_no_register);

        //修改状态栏颜色
        setStatusBarColor(R.color.masked_top_bg_color);

        registerButton = (Button) findViewById(R.id.btn_register);
        //给按钮绑定监听
        registerButton.setOnTouchListener(this);
        //给按钮绑定点击事件，到SearchingActivity页面
        registerButton.setOnClickListener(this);

        noRegisterButton = (Button) findViewById(R.id.btn_no_register);
        //给按钮绑定监听
        noRegisterButton.setOnTouchListener(this);
        //给按钮绑定点击事件，到MainActivity页面去
        noRegisterButton.setOnClickListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Pressed colors are set on touch down and restored on up; returning false leaves the
        // event unconsumed, so the button still receives its click.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xff56d1c2);
            ((Button) v).setTextColor(0xffffffff);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(0xfff2f3f4);
            ((Button) v).setTextColor(0xff000000);
        }

        return false;
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity, then MainActivity is started with the same
        // "CANCEL_REGISTER" action the skip button sends.
        super.onBackPressed();

        Intent intent = new Intent(NoRegisterActivity.this, MainActivity.class);
        intent.setAction("CANCEL_REGISTER");
        startActivity(intent);
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {

        if (v.getId() == R.id.btn_register) {
            //点击了立即注册
            // 首先要获取手机的蓝牙是否开启了，通过BluetoothManager.getAdapter();来获取

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // With Bluetooth off only a toast is shown and the prompt stays, so the user can
            // enable it and tap again.
            if (!bluetoothAdapter.isEnabled()) {
                //手机蓝牙没有开启的
                showToast("蓝牙尚未开启，请手动开启蓝牙再执行其他操作。");
            } else {
                //蓝牙是开启的

                startActivity(new Intent(this, SearchingActivity.class));
                // Finishing keeps this prompt off the back stack once searching has started.
                finish();
            }

        } else if (v.getId() == R.id.btn_no_register) {
            //点击了暂不注册
            Intent intent = new Intent(NoRegisterActivity.this, MainActivity.class);
            intent.setAction("CANCEL_REGISTER");
            startActivity(intent);
            finish();


        }

    }


}
