/*
 * Asks whether to go on to lock registration: one button opens LockRecordActivity and the other
 * goes back. Back always starts a fresh MainActivity rather than returning to whatever screen
 * opened this one. Each button gets a touch listener that recolors it while pressed and a click
 * listener that acts on the choice.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.edu.galtanex.peric_lock.R;

public class GoLockRecordActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Button btnNotRecord;
    private Button btnRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_lockrecord);
        // Called after super.onCreate, so this masked color replaces the default status bar tint.
        setStatusBarColor(R.color.masked_top_bg_color);

        btnNotRecord = (Button) findViewById(R.id.btn_not_record);
        btnNotRecord.setOnTouchListener(this);
        btnNotRecord.setOnClickListener(this);

        btnRecord = (Button) findViewById(R.id.btn_record);
        btnRecord.setOnTouchListener(this);
        btnRecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_not_record) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_record) {
            Intent intent = new Intent(this, LockRecordActivity.class);
            startActivity(intent);
            // Finishing here means that back from LockRecordActivity does not return to this
            // prompt.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the button's click listener still fires
        // after ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //按下时的事件处理
            v.setBackgroundColor(0xff56d1c2);
            ((Button) v).setTextColor(Color.WHITE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            //松开时的事件处理
            v.setBackgroundColor(0xfff2f3f4);
            ((Button) v).setTextColor(Color.BLACK);
        }
        return false;
    }
}
