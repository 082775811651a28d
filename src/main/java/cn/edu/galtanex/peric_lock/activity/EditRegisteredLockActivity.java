/*
 * Lets the user rename a registered lock. initDatas reads the lock's MAC, name, type, serial and
 * version from the launching Intent, and initViews shows them with the name field focused for
 * editing. saveLockName writes the new name to the database by MAC, requests a database file
 * backup and closes the screen. initDatas must run before initViews because the views are filled
 * from the fields it sets.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EditRegisteredLockActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener {
    private EditText etLockName;
    private TextView tvLockType;
    private TextView tvLockSerial;
    private TextView tvLockVersion;
    private ImageButton ibBack;
    private TextView tvBack;
    private Button btnSave;
    /**
     * Created with the activity object, before onCreate runs, and is given the activity itself.
     */
    private LockDal lockDal = new LockDal(this);
    /**
     * These are shown only when the Intent carries no type, serial or version; mac and lockName
     * are always overwritten by initDatas.
     */
    private String version = "V0414";
    private String mac = "1";
    private String lockName = "我们家的门锁";
    private String lockType = "H200";
    private String serial = "001122334455";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_registered_lock);
        initDatas();
        initViews();
    }

    private void initDatas() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so the caller has to supply both
        // the MAC and the name; initViews uses the name's length to place the cursor.
        this.mac = intent.getStringExtra("EXTRA_RESISTERED_LOCK_MAC");
        LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  mac:  " + mac);
        this.lockName = intent.getStringExtra("EXTRA_RESISTERED_LOCK_NAME");
        LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  lockName:  " + lockName);
        byte[] bytesType = intent.getByteArrayExtra("EXTRA_RESISTERED_LOCK_TYPE");
        LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  bytesType:  " + Arrays.toString(bytesType));
        // A missing type extra keeps the default. The bytes are decoded as ASCII, and if that
        // charset were refused the default would also stay and only an error would be logged.
        if (bytesType != null) {
            try {
                lockType = new String(bytesType, "ASCII");
                LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  type:  " + lockType);
            } catch (UnsupportedEncodingException e) {
                LogUtil.logError("EditRegisteredLockActivity", "initDatas:  type类型转换失败 ");
                e.printStackTrace();
            }
        }
        byte[] bytesSerial = intent.getByteArrayExtra("EXTRA_RESISTERED_LOCK_SERIAL");
        LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  bytesSerial:  " + Arrays.toString(bytesSerial));
        if (bytesSerial != null) {
            try {
                serial = new String(bytesSerial, "ASCII");
                LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  serial:  " + serial);
            } catch (UnsupportedEncodingException e) {
                LogUtil.logError("EditRegisteredLockActivity", "initDatas:  serial类型转换失败 ");
                e.printStackTrace();
            }
        }
        byte[] bytesVersion = intent.getByteArrayExtra("EXTRA_RESISTERED_LOCK_VERSION");
        LogUtil.logDebug("EditRegisteredLockActivity", "initDatas:  bytesVersion:  " + Arrays.toString(bytesVersion));
        // Needs at least two bytes. The label is "V" followed by the ByteUtils.highNibble and
        // lowNibble results for byte 0 and then for byte 1, giving four parts in that order.
        if (bytesVersion != null) {
            version = "V" + ByteUtils.highNibble(bytesVersion[0])
                    + ByteUtils.lowNibble(bytesVersion[0])
                    + ByteUtils.highNibble(bytesVersion[1])
                    + ByteUtils.lowNibble(bytesVersion[1]);
        }
    }

    private void initViews() {
        etLockName = (EditText) findViewById(R.id.et_lock_name);
        etLockName.setText(lockName);
        //光标在最后
        etLockName.setSelection(lockName.length());
        etLockName.setFocusableInTouchMode(true);
        etLockName.requestFocus();
        etLockName.addTextChangedListener(this);
        //弹出输入法
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) etLockName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etLockName, 0);
            }
        }, 500);

        tvLockType = (TextView) findViewById(R.id.tv_lock_type);
        tvLockType.setText(lockType);

        tvLockSerial = (TextView) findViewById(R.id.tv_lock_serial);
        tvLockSerial.setText(serial);

        tvLockVersion = (TextView) findViewById(R.id.tv_lock_version);
        tvLockVersion.setText(version);

        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The back icon and the back text both act like the system back key.
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_save) {
            saveLockName();
        }
    }

    /**
     * An empty name only shows a toast and keeps the screen open. Any other name is saved by MAC,
     * and the screen then finishes whether or not the update succeeded.
     */
    private void saveLockName() {
        if (TextUtils.isEmpty(etLockName.getText().toString())) {
            showToast("名称不能为空");
        } else {
            LogUtil.logDebug("EditRegisteredLockActivity", "saveLockName:  mac:  " + mac);
            // updateLockNameByMac reports success as a boolean, and the database file backup is
            // requested only on success.
            if (lockDal.updateLockNameByMac(mac, etLockName.getText().toString())) {
                showToast("修改成功");
                int result = FileManager.dbFileOperation(this, "backup");
                if (result < 0) {
                }
            } else {
                showToast("修改失败");
            }
            LogUtil.logDebug("EditRegisteredLockActivity", "saveLockName:  执行结束");
            finish();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        LogUtil.logDebug("EditRegisteredLockActivity","beforeTextChanged:");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogUtil.logDebug("EditRegisteredLockActivity","onTextChanged:");
        // The length is read from the field rather than from s. The toast fires only when the
        // length is exactly 30, so each edit that lands on 30 shows it again and lengths above 30
        // show nothing.
        int text_length = etLockName.getText().toString().length();
        LogUtil.logDebug("EditRegisteredLockActivity","onTextChanged:  text_length:  "+text_length);
        if (text_length==30){
            showToast("已到最大长度");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        LogUtil.logDebug("EditRegisteredLockActivity","afterTextChanged:");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
