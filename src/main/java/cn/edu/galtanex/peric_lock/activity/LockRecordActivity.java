/*
 * Collects a lock registration form (lock name, user name, phone and address) and sends it as one
 * SMS when the upload button is clicked. Every field must be non-empty and the phone must pass
 * PhoneUtils.isPhoneNumber. If either check fails, a toast is shown and nothing is sent. The
 * upload button also changes color while pressed through onTouch.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.PhoneUtils;
import cn.edu.galtanex.peric_lock.util.SmsUtils;

public class LockRecordActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private EditText etLockName;
    private EditText etUserName;
    private EditText etPhone;
    private EditText etAddress;
    private Button btnUpload;

    private String lockName;
    private String userName;
    private String phone;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockrecord);
        initViews();
    }

    private void initViews() {
        etLockName = (EditText) findViewById(R.id.et_lock_name);
        etUserName = (EditText) findViewById(R.id.et_user_name);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etAddress = (EditText) findViewById(R.id.et_address);
        btnUpload = (Button) findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);
        btnUpload.setOnTouchListener(this);
    }

    /**
     * Returns false so the click still reaches onClick after the press colors are applied.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_upload) {
            lockName = etLockName.getText().toString();
            userName = etUserName.getText().toString();
            phone = etPhone.getText().toString();
            address = etAddress.getText().toString();
            //合法性校验
            if (lockName.equals("") || userName.equals("") || phone.equals("") || address.equals("")) {
                showToast("各项不能为空");
            } else if (!PhoneUtils.isPhoneNumber(phone)) {
                showToast("请填写正确的手机号码");
            } else {
                //发信息
                String mobile = "15500000000";
                String message = lockName + "," + userName + "," + phone + "," + address;
                // Nothing is shown after sending, and the screen stays open with the form still
                // filled in.
                SmsUtils.sendSms(mobile, message);
            }
        }
    }
}
