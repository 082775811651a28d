/*
 * Shows a code that arrives by broadcast and closes the screen once a comparison-result broadcast
 * arrives. onCreate registers one receiver for the three actions in createFilter.
 * GOT_SECURITY_CODE displays the "info" extra, COMPARISON_RESULT_SUCCESS closes the screen at
 * once, and COMPARISON_RESULT_BREAK displays "info" and opens MainActivity 1.5 s later.
 * destroyAndFinish is the single release point, called from the receiver, the back key and
 * onDestroy: it cancels the pending runnable, unregisters the receiver once and finishes.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

/**
 * 显示验证码的Activity
 */
public class SecurityCodeActivity extends BaseActivity implements View.OnTouchListener{

    private TextView securityCodeText;
    private Handler handler = new Handler();
    /**
     * Kept so that destroyAndFinish can cancel the delayed jump to MainActivity if the screen
     * closes first.
     */
    private Runnable runnable;
    /**
     * Reset to null after unregistering, so a second call to destroyAndFinish skips
     * unregisterReceiver, which throws for a receiver that is not registered.
     */
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_securitycode);
        setStatusBarColor(R.color.masked_top_bg_color);

        securityCodeText = (TextView)findViewById(R.id.tv_security_code);
        //接受广播
        if(broadcastReceiver == null){
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.logVerbose("SecurityCodeActivity","收到广播");
                    String action = intent.getAction();
                    String strInfo = "";
                    if("cn.edu.galtanex.peric_lock.activity.SearchingActivity.GOT_SECURITY_CODE".equals(action)){
                        strInfo = intent.getStringExtra("info");
                        LogUtil.logVerbose("SecurityCodeActivity","收到GOT_SECURITY_CODE广播");
                        LogUtil.logVerbose("SecurityCodeActivity","获取的验证码是：  "+strInfo);
                        securityCodeText.setText(strInfo);
                    }
                    else if("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS".equals(action)){
                        LogUtil.logVerbose("SecurityCodeActivity","收到COMPARISON_RESULT_SUCCESS广播");
                        destroyAndFinish();
                    }
                    else if("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK".equals(action)){
                        LogUtil.logVerbose("SecurityCodeActivity","收到COMPARISON_RESULT_BREAK广播");
                        strInfo = intent.getStringExtra("info");
                        securityCodeText.setText(strInfo);
                        LogUtil.logVerbose("SecurityCodeActivity","收到信息是strInfo："+ strInfo);
                        //进入主页面
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SecurityCodeActivity.this,MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                                destroyAndFinish();
                            }
                        };
                        handler.postDelayed(runnable,1500);
                    }
                }
            };
            LogUtil.logDebug("SecurityCodeActivity", "广播注册成功");
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps cannot reach it. Older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, createFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, createFilter());
            }
        }
    }

    private  IntentFilter createFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.edu.galtanex.peric_lock.activity.SearchingActivity.GOT_SECURITY_CODE");
        filter.addAction("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS");
        filter.addAction("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
        return filter;
    }

    private void destroyAndFinish(){
        LogUtil.logVerbose("SecurityCodeActivity","destroy:  "+"调用了一次销毁");
        // The callbacks are removed before finishing, so a queued runnable cannot open
        // MainActivity after the screen has gone.
        if(runnable != null){
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed by the system rather than through destroyAndFinish: the same release runs.
        destroyAndFinish();
    }

    /**
     * super is not called. The screen sends the "com.example.destroy" broadcast, opens
     * MainActivity with the same slide animation as the delayed path, and then releases itself and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        //发送销毁广播
        Intent intent = new Intent("com.example.destroy");
        sendBroadcast(intent);
        //跳转了才destroy
        Intent mainIntent = new Intent(this,MainActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        destroyAndFinish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view is cast to Button, so this listener only suits Buttons. Pressing sets the teal
        // background with white text, and releasing restores the light background with black text.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下按钮
            v.setBackgroundColor(0xff56d1c2);
            ((Button)v).setTextColor(Color.WHITE);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 松开按钮
            v.setBackgroundColor(0xfff2f3f4);
            ((Button)v).setTextColor(Color.BLACK);
        }
        // Returning false leaves the event unconsumed, so the button's click still fires after the
        // colour change.
        return false;
    }
}
