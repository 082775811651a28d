/*
 * Notice screen with one acknowledge button that opens MainActivity with a custom transition and
 * finishes itself; its touch handler only recolors the button.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.edu.galtanex.peric_lock.R;

/**
 * 门锁的手机钥匙被删除一空时弹出的提示页面
 */

public class PhoneKeyDeletedActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private Button knowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_key_deleted);
        setStatusBarColor(R.color.masked_top_bg_color);

        knowButton = (Button) findViewById(R.id.btn_i_know);
        knowButton.setOnTouchListener(this);
        knowButton.setOnClickListener(this);

    }

    /**
     * Pressed colors on touch down and normal colors on up; returning false lets the click
     * listener still receive the tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xff56d1c2);
            ((Button) v).setTextColor(0xffffffff);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(0xfff2f3f4);
            ((Button) v).setTextColor(0xff000000);
        }

        return false;
    }

    //onClick监听不仅是覆写成员函数，还要在初始化过程中绑定监听
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_i_know) {
            //点击了我知道了按钮
            //调到主面板页面去
            startActivity(new Intent(this, MainActivity.class));
            // Called right after startActivity so the custom enter and exit animations apply to
            // this switch; finish then removes the notice from the back stack.
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
    }

}
