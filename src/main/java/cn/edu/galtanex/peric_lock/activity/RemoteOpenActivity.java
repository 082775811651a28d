/*
 * Derives a one-time remote-open code for a stored lock from the session key, a user-entered
 * password, a random number and the lock's number. onCreate first loads the 8-byte key from
 * MainActivity, then fills the spinner with non-H200 locks. Picking an item stores that lock's
 * number bytes, and the produce button runs generateRemotePassword. That method reads both text
 * fields, hashes the joined inputs with MD5 and turns the digest into six characters followed by
 * the lock number in hex. The key, the selected number and the last result live in fields shared
 * between these callbacks.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.RemoteOpenLockAdapter;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.Md5Util;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 远程开启门锁的页面：
 */
public class RemoteOpenActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {

    private ImageButton backButton;
    private ScrollView scrollView;
    private TextView backText;//返回
    private Button productButton;//产生远程密码
    private TextView remotePwdText; //远程密码
    private EditText passwordEdit, randomEdit;//密码、随机数
    private Spinner lockSpinner;//门锁选择

    private boolean loading = false;

    private byte[] bytes8A = null;
    private String password = "";//密码
    private String random = "";//随机数
    private String remotePwd = "";//远程密码
    private String string8A;
    /**
     * Null until a spinner item is selected; generateRemotePassword refuses to run while it is
     * null or empty.
     */
    private byte[] lockNumberBytes;//被选择门锁的编号
    private String numberInLock;//被选择门锁的编号
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_open);
        LogUtil.logInfo("RemoteOpenActivity", "onCreate:执行");
        // The key is loaded before the views are built; finish() inside loadBytes8A does not
        // return from onCreate, so initViews still runs for a page that is closing.
        loadBytes8A();
        initViews();
    }

    /**
     * The session key must be exactly 8 bytes. Any other length shows a toast and closes the
     * page, so no password is derived from it.
     */
    private void loadBytes8A() {
        bytes8A = MainActivity.getSessionKey();
        //如果不符合条件就提示
        if (bytes8A == null || bytes8A.length != 8) {
            showToast("远程开启失败");
            finish();
        }
    }

    private void initViews() {

        scrollView = (ScrollView) findViewById(R.id.scrol_remote_open);

        productButton = (Button) findViewById(R.id.btn_product);//生产远程密码按钮
        productButton.setOnClickListener(this);

        remotePwdText = (TextView) findViewById(R.id.tv_remote_pwd);//远程密码

        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordEdit.setOnTouchListener(this);
        randomEdit = (EditText) findViewById(R.id.et_random);
        randomEdit.setOnTouchListener(this);

        lockSpinner = (Spinner) findViewById(R.id.spinner_lock);
        LockDal dal = new LockDal(this);
        List<LockModel> datas = new ArrayList<>();
        datas = dal.findAll();

        // Seeded with H200 and reassigned for each lock; a lock whose type bytes are null is
        // skipped entirely and never reaches the spinner.
        String type = "H200";
        //需要过滤掉蓝牙锁、类型为H200的是蓝牙锁
        List<LockModel> newDatas = new ArrayList<>();

        // With exactly one lock the list is only filtered; with zero or several it is filtered and
        // then sorted, so a single-entry list never reaches the comparator.
        if (datas.size()==1){
            for (LockModel lockModel : datas) {
                LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + lockModel.toString());
                if (lockModel.getType() != null) {//含类型的锁
                    //类型为H200才是蓝牙锁
                    LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + Arrays.toString(lockModel.getType()));
                    try {
                        // The type bytes are read as ASCII text and compared with the literal
                        // H200; any other decoded text, including one with extra trailing bytes,
                        // keeps the lock in the list.
                        type = new String(lockModel.getType(), "ASCII");
                        LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + type);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!"H200".equals(type)) {
                        newDatas.add(lockModel);//如果是蓝牙锁就不添加
                    }
                }
            }
        }
        else {
            for (LockModel lockModel : datas) {
                LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + lockModel.toString());
                if (lockModel.getType() != null) {//含类型的锁
                    //类型为H200才是蓝牙锁
                    LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + Arrays.toString(lockModel.getType()));
                    try {
                        type = new String(lockModel.getType(), "ASCII");
                        LogUtil.logDebug("RemoteOpenActivity", "initView:  type:  " + type);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!"H200".equals(type)) {
                        newDatas.add(lockModel);//如果是蓝牙锁就不添加
                    }
                }
            }

            // LockNameComparator gives descending name order; a null name makes compareTo throw,
            // which is only logged here, and the list then has no guaranteed order.
            try {
                Collections.sort(newDatas, new LockNameComparator());
            } catch (Exception e) {
                //出现了名称为空的情况  安装了最早的蓝牙门锁
                LogUtil.logError("RemoteOpenActivity", "initViews:  出现了名称为空的情况 安装了最早的蓝牙门锁");
            }
        }
        RemoteOpenLockAdapter datesourceAdapter = new RemoteOpenLockAdapter(this, newDatas);
        lockSpinner.setAdapter(datesourceAdapter);//添加适配器
        // Tries to preselect an item whose name is the placeholder text; if no item has that name
        // the spinner keeps its default selection.
        selectSpinnerItem(lockSpinner, "--请选择门锁--");
        lockSpinner.setOnItemSelectedListener(this);


        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        }
        if (v.getId() == R.id.btn_product) {
            generateRemotePassword();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the EditText still handles it normally.
        return false;
    }

    public void generateRemotePassword() {
        // The result is rebuilt from empty on every press; an early return below clears this field
        // but leaves the code from the previous run on screen.
        remotePwd = "";//远程密码
        LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  生成远程密码");
        password = passwordEdit.getText().toString();//密码
        if (lockNumberBytes == null) {
            showToast("请选择有远程开启功能的门锁");
            return;
        } else if (lockNumberBytes.length == 0) {
            showToast("请选择有远程开启功能的门锁");
            return;
        }
        random = randomEdit.getText().toString();//随机数
        LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  random = " + random);
        // The random number must be at least 4 characters and not all whitespace, and the password
        // at least 6 characters; longer input is accepted and used as typed.
        if (random.trim().length() == 0) {
            showToast("请输入随机数");
            return;
        } else if (random.length() == 0) {
            showToast("请输入随机数");
            return;
        } else if (random.length() < 4) {
            showToast("请输入完整的随机数");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        } else if (password.length() < 6) {
            showToast("请输入完整的密码");
            return;
        }
        try {
            string8A = HexUtils.bytesToHex(bytes8A);
            // Only the key's hex is lowercased; the lock number hex goes into the hash exactly as
            // HexUtils returns it.
            string8A = string8A.toLowerCase();//8A转成全小写
            numberInLock = HexUtils.bytesToHex(lockNumberBytes);//门锁编号
            LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  bytes8A = " + Arrays.toString(bytes8A));
            LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  string8A.toLowerCase() = " + string8A);
            LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  numberInLock = " + numberInLock);

        } catch (Exception e) {
            LogUtil.logError("RemoteOpenActivity", "productRemotePassword:  字节转字符串失败");
            e.printStackTrace();
        }
        // The random number is appended twice: key hex k, password 123456, random 7890 and lock
        // hex n give the input k + 123456 + 78907890 + n.
        String inputMD5 = string8A + password + random + random + numberInLock;//生成远程密码
        String outputMD5 = Md5Util.md5(inputMD5);//MD5 加密
        LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:  outputMD5 = " + outputMD5);

        // First pass: take, in digest order, up to six characters that sort below 'a', such as
        // digits.
        int nums = 0; //int 型数据一定记得初始化
        for (int i = 0; i < outputMD5.length(); i++) {
            char item = outputMD5.charAt(i);
            LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:outputMD5.charAt(i)：" + outputMD5.charAt(i));
            if (item < 'a') {//取MD5中小于'a'的字符生成remotePWD
                remotePwd += item;
                LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:remotePWD：" + remotePwd);
                nums++;
            }
            if (nums == 6) break;
        }
        LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:remotePWD：" + remotePwd);
        // Second pass, only when fewer than six were found: scan again from the start and map each
        // character at or above 'a' to a digit until six are collected. Subtracting 87 turns 'a'
        // (97) into 10 and 'c' (99) into 12, and mod 10 then gives 0 and 2. With four digits from
        // the first pass, the first two letters supply the last two characters.
        if (nums < 6) {
            LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:J<6：");
            for (int j = 0; j < outputMD5.length(); j++) {
                int item = outputMD5.charAt(j);
                if (item >= 'a') {
                    int b = item - 87;
                    LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:b：  " + b);
                    b = b % 10;
                    LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:b：  " + b);
                    remotePwd += b;
                    nums++;
                }
                if (nums == 6) break;
            }
        }
        // The shown code is the collected characters followed by the lock number hex.
        remotePwd += numberInLock;
        LogUtil.logDebug("RemoteOpenActivity", "productRemotePassword:remotePWD：" + remotePwd);
        remotePwdText.setText(remotePwd);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.logDebug("RemoteOpenActivity", "onItemSelected:  选择了条目");
        if (parent.getId() == R.id.spinner_lock) {
            // The item is cast to LockModel; its number bytes become the value that
            // generateRemotePassword checks and hashes.
            LockModel lockModel = (LockModel) parent.getItemAtPosition(position);
            LogUtil.logDebug("RemoteOpenActivity", "onItemSelected:  " + lockModel.toString());
            lockNumberBytes = lockModel.getNumber();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * 如果名称相同时选中相应门锁
     */
    public static void selectSpinnerItem(Spinner spinner, String text) {
        SpinnerAdapter adapter = spinner.getAdapter();
        int n = adapter.getCount();
        LockModel lockModel;
        String name = "";
        // Selects, with animation, the first item whose lock name equals text; a null item keeps
        // the name read from the item before it, and no match leaves the selection unchanged.
        for (int i = 0; i < n; i++) {
            lockModel = (LockModel) adapter.getItem(i);
            if (lockModel != null) {
                name = lockModel.getLockName();
            }
            if (text.equals(name)) {
                spinner.setSelection(i, true);
                break;
            }
        }
    }


    /**
     * Compares the second lock's name with the first's, so sorting yields descending name order;
     * as a raw Comparator it casts, so every element must be a LockModel.
     */
    static class LockNameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            LockModel value1 = (LockModel) lhs;
            LockModel value2 = (LockModel) rhs;
            return value2.getLockName().compareTo(value1.getLockName());
        }
    }
}
