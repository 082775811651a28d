/*
 * Edits one key's stored user record: the remark name, plus an optional daily time window with
 * weekday selection. The record arrives as a serialized intent extra and fills the form in
 * onCreate. While the user types, the text watcher holds the remark box to 14 GB2312 bytes. Saving
 * checks the name, packs it into a fixed 14-byte array, writes the time settings into the same
 * record and hands it to SearchingActivity.instance.updateKey. Deleting goes through a
 * confirmation dialog to deleteKey. The static instance field exposes the live screen, and
 * pushToInformation and notifyInformation pass the record on to InformationActivity.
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
import android.widget.TimePicker;
import android.widget.Toast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.view.ConfirmDialog;

import java.io.UnsupportedEncodingException;

public class ManageCardActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    /**
     * Points at the live screen so other classes can reach it; set in onCreate and reset to null
     * in both finish() and onDestroy().
     */
    public static ManageCardActivity instance;

    private UserInfoModel userInfo;

    private ImageButton backButton; // 返回
    private TextView backText;
    private TextView titleView;

    private Button timeControlButton; // 是否开启时间控制

    private EditText remarkEdit;

    private TimePicker startTimePicker;
    private TimePicker endTimePicker;

    private Button saveButton; // 保存按钮

    private Button deleteButton; // 删除按钮

    /**
     * Mirrors the switch: onCreate seeds it from the record, the switch click flips it, and save
     * reads it to decide whether to store a time window.
     */
    private boolean timeControlEnabled; // timecontrol的真实状态

    private ConfirmDialog confirmDialog; // 确认对话框

    /**
     * Filled in onCreate in the same Monday-first order as the record's day flags, so index i of
     * both arrays refers to the same day.
     */
    private CheckBox[] dayCheckBoxes = new CheckBox[7]; // 星期几的表示 0-6周一至周日

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_card);

        instance = this;

        // 时间控制按钮
        timeControlButton = (Button)findViewById(R.id.btn_is_time_control_enabled);
        timeControlButton.setOnClickListener(this);

        // 备注名
        remarkEdit = (EditText)findViewById(R.id.et_remark_name);
        // 保存按钮
        saveButton = (Button)findViewById(R.id.btn_save);
        // The touch listener only recolours the button and returns false, so the click listener
        // below still runs for the same press.
        saveButton.setOnTouchListener(this);
        saveButton.setOnClickListener(this);
        // 删除钥匙按钮
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnTouchListener(this);
        deleteButton.setOnClickListener(this);

        // 两个 时间选择器
        startTimePicker = (TimePicker)findViewById(R.id.time_picker_start);
        endTimePicker = (TimePicker)findViewById(R.id.time_picker_end);
        // 将timePicker设置为24小时模式
        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);

        // 设置标题
        titleView = (TextView)findViewById(R.id.tv_head);
        // 返回按钮
        backButton = (ImageButton)findViewById(R.id.ib_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageCardActivity.this.onBackPressed();
            }
        });
        // 返回文字
        backText = (TextView)findViewById(R.id.tv_back);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageCardActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        // Any value other than 0, 1 or 2, including the -1 default when the extra is missing,
        // leaves the title as laid out.
        int pos = intent.getIntExtra("EXTRA_USER_TYPE",-1); // 钥匙类型，决定标题
        LogUtil.logDebug("ManageCardActivity", "onCreate:  pos: " + pos);
        if (pos == 0){
            // 卡信息钥匙卡
            titleView.setText("编辑卡信息钥匙卡");
        }else if(pos == 1){
            // 手机钥匙
            titleView.setText("编辑手机钥匙");
        }else if(pos == 2){
            // 指纹钥匙
            titleView.setText("编辑指纹钥匙");
        }
        // Every later step in onCreate dereferences this record without a null check, so the
        // caller must always supply the extra.
        userInfo = (UserInfoModel)intent.getSerializableExtra("EXTRA_USER_MODEL");


        LogUtil.logDebug("ManageCardActivity", "onCreate:  userInfoModel.getName():" + userInfo.getName());

        // 初始化UI界面
        // 备注名
        String newString = "";
        // Keeps only the characters that pass isValidRemark one at a time. For example, a stored
        // name "Ab 1" shows as "Ab1", so the box starts in a form the save check accepts.
        for (int i = 0; i < userInfo.getName().length(); i++) {
            String temp = userInfo.getName().substring(i,i+1);
            if (temp != null && ManageCardActivity.isValidRemark(temp))
                newString += temp;
        }
        // Set before the watcher is attached at the next steps, so this initial text is not
        // trimmed to 14 bytes.
        remarkEdit.setText(newString);
        // 将光标移动到文字末尾
        remarkEdit.setSelection(remarkEdit.getText().length());
        // 设置最大输入限制
        remarkEdit.addTextChangedListener(this);
        // 获取焦点并自动弹出输入法
        remarkEdit.setFocusableInTouchMode(true);
        remarkEdit.requestFocus();
        // Asks the input method to show the keyboard half a second later, after onCreate has
        // returned, instead of during layout setup.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                InputMethodManager imm = (InputMethodManager) remarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(remarkEdit, 0);
            }

        }, 500);

        // 初始化两个时间选择器
        int[] startTimes = userInfo.getTimeControlStart();
        // Each array is read as [hour, minute] and shown on the 24-hour pickers set up above.
        startTimePicker.setCurrentHour(startTimes[0]);
        startTimePicker.setCurrentMinute(startTimes[1]);
        int[] endTimes = userInfo.getTimeControlEnd();
        endTimePicker.setCurrentHour(endTimes[0]);
        endTimePicker.setCurrentMinute(endTimes[1]);

        // 初始化每天是否被控制
        dayCheckBoxes[0] = (CheckBox)findViewById(R.id.cb_Monday);
        dayCheckBoxes[1] = (CheckBox)findViewById(R.id.cb_Tuesday);
        dayCheckBoxes[2] = (CheckBox)findViewById(R.id.cb_Wednesday);
        dayCheckBoxes[3] = (CheckBox)findViewById(R.id.cb_Thursday);
        dayCheckBoxes[4] = (CheckBox)findViewById(R.id.cb_Friday);
        dayCheckBoxes[5] = (CheckBox)findViewById(R.id.cb_Saturday);
        dayCheckBoxes[6] = (CheckBox)findViewById(R.id.cb_Sunday);

        // Only true flags are applied; a false flag leaves its box at the layout's default state.
        boolean[] dayControls = userInfo.getDayControl();
        // 控制被选中的星期几
        for (int i = 0; i < 7; i++) {
            if (dayControls[i]){
                dayCheckBoxes[i].setChecked(true);
            }
        }
        // The switch image, both pickers and all seven day boxes follow this flag; onClick repeats
        // the same block when the switch is toggled.
        timeControlEnabled = userInfo.isDayTimeControlEnabled();
        // 根据状态设置是否可编辑
        // 如果开启 timecontrol是可编辑状态的
        if (timeControlEnabled){
            timeControlButton.setBackgroundResource( R.drawable.switch_open);
            startTimePicker.setEnabled(true);
            endTimePicker.setEnabled(true);
            for (CheckBox checkBox: dayCheckBoxes) {
                checkBox.setEnabled(true);
            }
        }else{
            timeControlButton.setBackgroundResource(R.drawable.switch_close );
            startTimePicker.setEnabled(false);
            endTimePicker.setEnabled(false);
            for (CheckBox checkBox: dayCheckBoxes) {
                checkBox.setEnabled(false);
            }
        }
    }

    /**
     * 用于实现按钮的按下效果
     * @return false表示事件未被消费，仍会执行onClick()方法
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN applies the pressed colours, and ACTION_UP or ACTION_CANCEL restores the
        // resting ones, so a drag off the button does not leave it highlighted. The cast means
        // only Buttons may use this listener.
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
        // Reads the whole box rather than s and measures it in GBK, where a Chinese character
        // takes two bytes. Going over 14 bytes only shows a toast; the trimming itself happens in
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
        LogUtil.logVerbose("ManageCardActivity", "afterTextChanged:s:  " + s.toString());
        // Grows a prefix one character at a time and re-encodes it in GB2312. The first character
        // that would push the prefix past 14 bytes stops the loop, and the box is reset to the
        // prefix before it. For example, seven Chinese characters are 14 bytes, so an eighth is
        // cut, while fourteen letters fit exactly.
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
            if(bytes.length > 14){
                // setText fires this watcher again. The shortened text then fits, so the second
                // pass ends without another setText.
                remarkEdit.setText(newString);
                // Moves the cursor to the end of the kept text.
                remarkEdit.setSelection(newString.length());
                break;
            }
            newString += c.charAt(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts InformationActivity and then closes this screen, instead of the
        // default back behaviour.
        Intent intent = new Intent(getApplicationContext(), InformationActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * 实现OnClickListener接口的onClick()方法，使用if语句来区分每一个按钮
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save){
            // 保存按钮 需要修改 1.备注名 2. 时间控制

            // 1. 修改备注
            String strRemarkName = remarkEdit.getText().toString();
            LogUtil.logVerbose("ManageCardActivity", "isLetterDigitOrChinese(strRemarkName)："
                    + ManageCardActivity.isValidRemark(strRemarkName));

            // While the name is rejected, nothing is written to the record or sent, and the user
            // stays on this screen.
            if (!ManageCardActivity.isValidRemark(strRemarkName))
                showToast("备注名只能由汉字、字母和数字组成!");

            else if (strRemarkName.equals(""))
                showToast("备注名不能为空!");

            else{
                // 备注名符合规范
                try {
                    // The name is stored as exactly 14 GB2312 bytes: shorter names are zero-padded
                    // and longer ones keep their first 14 bytes. For example, "ab" gives 2 bytes
                    // followed by 12 zeros.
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
                // 2. 修改 授权时间
                if (timeControlEnabled){
                    // 更新用户的授权时间
                    int[] startTimes = {startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute()};
                    int[] endTimes = {endTimePicker.getCurrentHour(), endTimePicker.getCurrentMinute()};

                    // Start may not be later than end: a later hour, or the same hour with a later
                    // minute. Equal times are checked next. Returning here skips updateKey, so
                    // nothing is sent.
                    if (startTimePicker.getCurrentHour() > endTimePicker.getCurrentHour()
                            || (startTimePicker.getCurrentHour().equals(endTimePicker.getCurrentHour())
                            && startTimePicker.getCurrentMinute() > endTimePicker.getCurrentMinute())) {
                        showLongToast("时间设置错误，前面时间必须小于后面时间");
                        return;
                    }
                    // Equal start and end, such as 08:00 to 08:00, is rejected with its own
                    // message and also skips updateKey.
                    if (startTimePicker.getCurrentHour() == endTimePicker.getCurrentHour() &&
                            startTimePicker.getCurrentMinute() == endTimePicker.getCurrentMinute()) {
                        showLongToast("时间设置错误，前后时间不可以设置相同");
                        return;
                    }

                    // Snapshot of the seven boxes in the same Monday-first order used to load
                    // them.
                    boolean[] dayControl = new boolean[7];
                    for (int i = 0 ; i < 7; i++){
                        dayControl[i] = dayCheckBoxes[i].isChecked();
                    }
                    userInfo.setUserAuthorizationTime(true, startTimes, endTimes, dayControl);
                }else{
                    // With the switch off, only the false flag is passed, and the window and day
                    // flags are passed as null.
                    userInfo.setUserAuthorizationTime(false, null, null,null);
                }
                // updateKey receives the edited record. A false return, or no SearchingActivity at
                // all, closes this screen with a failure toast; a true return leaves the screen
                // open.
                if (SearchingActivity.instance != null) {
                    if (!SearchingActivity.instance.updateKey(userInfo)) {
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
            LogUtil.logVerbose("ManageCardActivity", "点击删除按钮！");

            // The listener acts only on confirm, and only in that case does it dismiss the dialog
            // and clear the field here.
            confirmDialog = new ConfirmDialog(ManageCardActivity.this,
                    R.style.dialog, "确定删除该钥匙？", false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        LogUtil.logDebug("ManageCardActivity", "onClick:  confirm ：" + confirm);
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

        }else if (v.getId() == R.id.btn_is_time_control_enabled){
            // 时间控制按钮
            // 反转按钮状态
            if (timeControlEnabled){
                timeControlEnabled = false;
                timeControlButton.setBackgroundResource(R.drawable.switch_close );
                startTimePicker.setEnabled(false);
                endTimePicker.setEnabled(false);
                for (CheckBox checkBox: dayCheckBoxes) {
                    checkBox.setEnabled(false);
                }
            }else{
                timeControlEnabled = true;
                timeControlButton.setBackgroundResource( R.drawable.switch_open);
                startTimePicker.setEnabled(true);
                endTimePicker.setEnabled(true);
                for (CheckBox checkBox: dayCheckBoxes) {
                    checkBox.setEnabled(true);
                }
            }
        }
    }

    public static boolean isValidRemark(String remarkName) {
        // Accepts one or more ASCII letters, digits or characters in the CJK range U+4E00 to
        // U+9FA5. Spaces, punctuation and an empty string all fail.
        return remarkName.matches("^[a-z0-9A-Z\u4e00-\u9fa5]+$");
    }

    /**
     * Copies the edited name and authorization time into InformationActivity's g_UserModel; does
     * nothing when that screen is gone.
     */
    public void pushToInformation() {
        if (InformationActivity.instance != null) {
            InformationActivity.instance.g_UserModel.setUserName(userInfo.getUserName());
            InformationActivity.instance.g_UserModel.setUserAuthorizationTime(userInfo.getUserAuthorizationTime());
        }
    }

    /**
     * Passes this screen's record to InformationActivity.removeUser when that screen exists;
     * otherwise it does nothing.
     */
    public void notifyInformation() {
        if (InformationActivity.instance != null) {
            InformationActivity.instance.removeUser(userInfo);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so it does not keep pointing at a destroyed screen.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleared here as well, so the reference is already null while the screen is finishing,
        // before onDestroy runs.
        instance = null;
        super.finish();
    }
}
