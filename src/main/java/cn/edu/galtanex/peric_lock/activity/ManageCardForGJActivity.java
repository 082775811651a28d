/*
 * Edits only a key's remark name, following the same flow as ManageCardActivity but without the
 * time window and weekday controls. The record arrives as a serialized intent extra, and the
 * remark box is trimmed to 14 GB2312 bytes while typing. Save writes a fixed 14-byte name,
 * switches time control off on the record, and hands the record to
 * SearchingActivity.instance.updateKey. Delete asks through a confirmation dialog and then calls
 * deleteKey. The static instance field exposes the live screen and is cleared on finish and
 * destroy.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.view.ConfirmDialog;

import java.io.UnsupportedEncodingException;

public class ManageCardForGJActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    /**
     * Live screen reference; set in onCreate and reset to null in finish() and onDestroy().
     */
    public static ManageCardForGJActivity instance;

    private UserInfoModel userInfo;

    private ImageButton backButton; // 返回
    private TextView backText;
    private TextView titleView;

    private EditText remarkEdit;

    private Button saveButton; // 保存按钮

    private Button deleteButton; // 删除按钮

    private ConfirmDialog confirmDialog; // 确认对话框

    private CheckBox[] dayCheckBoxes = new CheckBox[7]; // 星期几的表示 0-6周一至周日

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_card_for_gj);

        instance = this;

        // Passes the header colour resource to setStatusBarColor before the views are wired up.
        setStatusBarColor(R.color.top_bg_color);

        // 备注名
        remarkEdit = (EditText) findViewById(R.id.et_remark_name);
        // 保存按钮
        saveButton = (Button) findViewById(R.id.btn_save);
        // The touch listener only recolours and returns false, so onClick still handles the press.
        saveButton.setOnTouchListener(this);
        saveButton.setOnClickListener(this);
        // 删除钥匙按钮
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnTouchListener(this);
        deleteButton.setOnClickListener(this);

        // 设置标题
        titleView = (TextView) findViewById(R.id.tv_head);
        // 返回按钮
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageCardForGJActivity.this.onBackPressed();
            }
        });
        // 返回文字
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageCardForGJActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        // Any value other than 0, 1 or 2, including the -1 default, leaves the title as laid out.
        int pos = intent.getIntExtra("EXTRA_USER_TYPE", -1); // 钥匙类型，决定标题
        LogUtil.logVerbose("ManageCardForGJActivity", "onCreate:  pos: " + pos);
        if (pos == 0) {
            // 卡信息钥匙卡
            titleView.setText("编辑卡信息钥匙卡");
        } else if (pos == 1) {
            // 手机钥匙
            titleView.setText("编辑手机钥匙");
        } else if (pos == 2) {
            // 指纹钥匙
            titleView.setText("编辑指纹钥匙");
        }
        // Dereferenced below without a null check, so the caller must always supply this extra.
        userInfo = (UserInfoModel) intent.getSerializableExtra("EXTRA_USER_MODEL");

        LogUtil.logVerbose("ManageCardForGJActivity", "onCreate:  userInfoModel.getName():" + userInfo.getName());

        // 初始化UI界面
        String newString = "";
        // Drops every character that fails isValidRemark on its own, so "Ab 1" becomes "Ab1".
        for (int i = 0; i < userInfo.getName().length(); i++) {
            String temp = userInfo.getName().substring(i, i + 1);
            if (temp != null && ManageCardForGJActivity.isValidRemark(temp))
                newString += temp;
        }
        // Set before the watcher is attached, so this initial text is not trimmed.
        remarkEdit.setText(newString);
        // 将光标移动到文字末尾
        remarkEdit.setSelection(remarkEdit.getText().length());
        // 设置最大输入限制
        remarkEdit.addTextChangedListener(this);
        // 获取焦点并自动弹出输入法
        remarkEdit.setFocusableInTouchMode(true);
        remarkEdit.requestFocus();
        // Shows the keyboard half a second after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) remarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(remarkEdit, 0);
            }
        }, 500);
    }

    /**
     * 用于实现按钮的按下效果
     * @return false表示事件未被消费，仍会执行onClick()方法
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Down applies the pressed colours, and up or cancel restores the resting ones; the cast
        // limits this listener to Buttons.
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN){
            view.setBackgroundColor(0xFF56D1C2);
            ((Button)view).setTextColor(0xFFFFFFFF);
        }else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
            view.setBackgroundColor(0xFFF2F3F4);
            ((Button)view).setTextColor(0xFF000000);
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Measures the whole box in GBK; above 14 bytes it only warns, and the cut happens in
        // afterTextChanged.
        Editable editable = remarkEdit.getText();
        try {
            if (editable.toString().getBytes("gbk").length > 14) {
                Toast.makeText(getApplicationContext(), "请输入7位汉字或者十四位字符以内", Toast.LENGTH_SHORT).show();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        // 在编辑的时候实时检查输入是否已经超出限制
        LogUtil.logVerbose("ManageCardForGJActivity", "afterTextChanged:s:  " + s.toString());
        // Re-encodes a growing prefix in GB2312 and stops at the first character that would exceed
        // 14 bytes. For example, an eighth Chinese character is cut, since seven already use 14
        // bytes.
        String newString = "";
        String c = s.toString();
        byte[] bytes = null;
        String tempString = "";
        for (int i = 0; i < c.length(); i++) {
            tempString += c.charAt(i);
            try {
                bytes = tempString.getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (bytes.length > 14) {
                // This setText re-enters the watcher, but the shortened text fits, so the loop
                // then ends without another setText.
                remarkEdit.setText(newString);
                remarkEdit.setSelection(newString.length());
                break;
            }
            newString += c.charAt(i);
        }
    }

    /**
     * 实现OnClickListener接口的onClick()方法，使用if语句来区分每一个按钮
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save){
            // 保存按钮 需要修改 1.备注名

            // 1. 修改备注
            String strRemarkName = remarkEdit.getText().toString();
            LogUtil.logVerbose("ManageCardForGJActivity", "isLetterDigitOrChinese(strRemarkName)："
                    + ManageCardForGJActivity.isValidRemark(strRemarkName));

            if (!ManageCardForGJActivity.isValidRemark(strRemarkName))
                showToast("备注名只能由汉字、字母和数字组成!");

            else if (strRemarkName.equals(""))
                showToast("备注名不能为空!");

            else{
                // 备注名符合规范
                try {
                    // Always stores 14 bytes: padded with zeros when short and cut to the first 14
                    // when long. For example, "abc" is 3 bytes plus 11 zeros.
                    byte[] byteName = strRemarkName.getBytes("GB2312");
                    if (byteName.length == 14) {
                        userInfo.setUserName(byteName);
                    } else if (byteName.length < 14) {
                        // 当输入名字小于14字节的时候 后面用0填充
                        byte[] tempName = new byte[14];
                        System.arraycopy(byteName, 0, tempName, 0, byteName.length);
                        userInfo.setUserName(tempName);
                    } else {
                        byte[] tempName = new byte[14];
                        System.arraycopy(byteName, 0, tempName, 0, 14);
                        userInfo.setUserName(tempName);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // This screen has no time controls, so every save turns time control off on the
                // record, whatever it held before.
                userInfo.setUserAuthorizationTime(false, null, null,null);
                // A false return from updateKey, or no SearchingActivity, closes the screen with a
                // failure toast; success keeps it open.
                if (SearchingActivity.instance != null) {
                    if (!SearchingActivity.instance.updateKey(userInfo)) {
                        LogUtil.logDebug("ManageCardForGJActivity", "钥匙信息修改失败");
                        finish();
                        showToast("钥匙信息修改失败");
                    }
                }
                else {
                    finish();
                    showToast("钥匙信息修改失败");
                }
            }
        }else if(v.getId() == R.id.btn_delete){
            // 删除按钮
            LogUtil.logVerbose("ManageCardForGJActivity", "点击删除按钮！");

            // The dialog is dismissed and the field cleared only when the user confirms.
            confirmDialog = new ConfirmDialog(ManageCardForGJActivity.this,
                    R.style.dialog, "确定删除该钥匙？", false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        LogUtil.logDebug("ManageCardForGJActivity", "onClick:  confirm ：" + confirm);
                        // As on save, no SearchingActivity closes the screen with a failure toast.
                        if (SearchingActivity.instance != null) {
                            SearchingActivity.instance.deleteKey(userInfo);
                        } else {
                            finish();
                            showToast("钥匙信息修改失败");
                        }
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }
                    }
                }
            });
            confirmDialog.setTitleText("提示").show();
        }
    }

    public static boolean isValidRemark(String remarkName) {
        // Needs one or more ASCII letters, digits or characters from U+4E00 to U+9FA5; an empty
        // string fails.
        return remarkName.matches("^[a-z0-9A-Z\u4e00-\u9fa5]+$");
    }

    @Override
    public void onBackPressed() {

        // Back always reopens InformationActivity and closes this screen.
        Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Copies name and authorization time into InformationActivity's g_UserModel; does nothing
     * when that screen is gone.
     */
    public void pushToInformation() {
        if (InformationActivity.instance != null) {
            InformationActivity.instance.g_UserModel.setUserName(userInfo.getUserName());
            InformationActivity.instance.g_UserModel.setUserAuthorizationTime(userInfo.getUserAuthorizationTime());
        }
    }

    /**
     * Hands the record to InformationActivity.removeUser when that screen exists; otherwise it
     * only logs.
     */
    public void notifyInformation() {
        LogUtil.logVerbose("ManageCardForGJActivity", "删除结果！");
        if (InformationActivity.instance != null) {
            InformationActivity.instance.removeUser(userInfo);
            LogUtil.logVerbose("ManageCardForGJActivity", "删除结果！="+userInfo);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference so it does not outlive the screen.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Also cleared here, so the reference is null as soon as finishing starts.
        instance = null;
        super.finish();
    }
}
