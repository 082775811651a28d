/*
 * Collects a six-digit password twice on an on-screen keypad and hands it back to the caller once
 * both entries match. Each digit click appends to inputPassword and fills the dot at that
 * position. At six digits, the first entry is kept in firstPassword and step moves on. The second
 * entry is then compared against it: a match returns result code 3 with an "EXTRA_PASSWORD" extra,
 * and a mismatch resets everything to the first step and opens SetPasswordInfoActivity. A Handler
 * runs a two-stage timeout started in onCreate, and cancelTimers removes it on the success,
 * mismatch, leave and destroy paths.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

/**
 * 设置密码Activity
 */

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener,
    View.OnTouchListener{

    /**
     * Set in onCreate and cleared inside cancelTimers, so it becomes null on any path that calls
     * cancelTimers, even before onDestroy runs.
     */
    public static SetPasswordActivity instance;

    /**
     * One dot per digit position; with n digits typed, dots 0 to n-1 are lit, and the entry is
     * cleared or the keypad disabled when the sixth digit lands, so the index stays in range.
     */
    private View[] passwordViews = new View[6];

    private Button buttonOne;
    private Button buttonTwo;
    private Button buttonThree;
    private Button buttonFour;
    private Button buttonFive;
    private Button buttonSix;
    private Button buttonSeven;
    private Button buttonEight;
    private Button buttonNine;
    private Button buttonZero;
    private ImageButton backButton;

    private ImageButton headerBackButton;
    private TextView hintText;

    /**
     * Digits typed in the current step, kept as a decimal string; emptied after the first six
     * digits and after a mismatch.
     */
    private String inputPassword = "";
    /**
     * Holds the completed first entry until the second entry is compared against it; cleared on
     * mismatch.
     */
    private String firstPassword = "";
    private String confirmPassword = "";

    // 用于判定目前是第几次输入密码
    private int step;
    /**
     * step only ever takes one of these two values: firstStep while the first entry is typed,
     * confirmStep while it is repeated.
     */
    private final int firstStep = 1, confirmStep = 2;


    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * both timeout runnables run there and may touch views and call finish.
     */
    private Handler handler = new Handler();
    /**
     * First timeout stage, posted 60000 ms after onCreate; cancelTimers sets it to null, which
     * also tells later cancelTimers calls there is nothing left to remove.
     */
    private Runnable timeoutRunnable;
    /**
     * Second stage; stays null until the first stage fires, then is posted 5000 ms later, giving
     * an exit 65 seconds after onCreate.
     */
    private Runnable exitRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets other code reach this live activity, for example to call exitFlow, until
        // cancelTimers clears it.
        instance = this;

        setContentView(R.layout.activity_set_passsword);

        setStatusBarColor(R.color.top_bg_color);

        buttonOne = (Button) findViewById(R.id.btn_one);
        // onTouch only recolours and returns false, so registering both listeners still lets the
        // click reach onClick; the same pair is repeated for every digit key.
        buttonOne.setOnTouchListener(this);
        buttonOne.setOnClickListener(this);

        buttonTwo = (Button) findViewById(R.id.btn_two);
        buttonTwo.setOnTouchListener(this);
        buttonTwo.setOnClickListener(this);

        buttonThree = (Button) findViewById(R.id.btn_three);
        buttonThree.setOnTouchListener(this);
        buttonThree.setOnClickListener(this);

        buttonFour = (Button) findViewById(R.id.btn_four);
        buttonFour.setOnTouchListener(this);
        buttonFour.setOnClickListener(this);

        buttonFive = (Button) findViewById(R.id.btn_five);
        buttonFive.setOnTouchListener(this);
        buttonFive.setOnClickListener(this);

        buttonSix = (Button) findViewById(R.id.btn_six);
        buttonSix.setOnTouchListener(this);
        buttonSix.setOnClickListener(this);

        buttonSeven = (Button) findViewById(R.id.btn_seven);
        buttonSeven.setOnTouchListener(this);
        buttonSeven.setOnClickListener(this);

        buttonEight = (Button) findViewById(R.id.btn_eight);
        buttonEight.setOnTouchListener(this);
        buttonEight.setOnClickListener(this);

        buttonNine = (Button) findViewById(R.id.btn_nine);
        buttonNine.setOnTouchListener(this);
        buttonNine.setOnClickListener(this);

        buttonZero = (Button) findViewById(R.id.btn_zero);
        buttonZero.setOnTouchListener(this);
        buttonZero.setOnClickListener(this);

        // The delete key shares the digit keys' listeners; onClick tells it apart by
        // R.id.btn_back, and onTouch restores a separate colour for it.
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(this);

        // The order of these lookups decides which dot lights for each digit position.
        passwordViews[0] = findViewById(R.id.password1);
        passwordViews[1] = findViewById(R.id.password2);
        passwordViews[2] = findViewById(R.id.password3);
        passwordViews[3] = findViewById(R.id.password4);
        passwordViews[4] = findViewById(R.id.password5);
        passwordViews[5] = findViewById(R.id.password6);

        hintText = (TextView) findViewById(R.id.tv_hint);
        hintText.setText("请设置手机钥匙密码");

        // The header arrow has only a click listener, so it gets no pressed colour and goes
        // through onBackPressed instead of deleting a digit.
        headerBackButton = (ImageButton) findViewById(R.id.ib_back);
        headerBackButton.setOnClickListener(this);

        step = firstStep;

        // 超时退出流程
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires after 60 seconds without finishing, shows a warning, then schedules the
                // actual exit five seconds later.
                showToast("5秒后将超时退出");

                exitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Result code 4 is set only on this timeout path; the info screen is
                        // closed too so it does not remain once this activity finishes.
                        setResult(4);
                        // 关闭设置密码提示信息页面
                        if (SetPasswordInfoActivity.instance != null) {
                            SetPasswordInfoActivity.instance.finish();
                        }
                        finish();
                    }
                };

                handler.postDelayed(exitRunnable, 5000);
            }
        };

        handler.postDelayed(timeoutRunnable, 60000);
    }

    /**
     * 因为第一次密码输入完成并且两次密码相同时将会直接返回，所以不需要恢复Keypad
     */
    private void disableKeypad() {
        // The delete key is disabled along with the digits, so the entry cannot change during the
        // comparison; the header back arrow stays enabled.
        buttonZero.setEnabled(false);
        buttonOne.setEnabled(false);
        buttonTwo.setEnabled(false);
        buttonThree.setEnabled(false);
        buttonFour.setEnabled(false);
        buttonFive.setEnabled(false);
        buttonSix.setEnabled(false);
        buttonSeven.setEnabled(false);
        buttonEight.setEnabled(false);
        buttonNine.setEnabled(false);
        backButton.setEnabled(false);
    }

    /**
     * 因为两次密码不同显示错误提示后将会恢复Keypad
     */
    private void enableKeypad() {
        // Undoes disableKeypad, including the delete key; called on the mismatch path right after
        // disableKeypad ran.
        buttonZero.setEnabled(true);
        buttonOne.setEnabled(true);
        buttonTwo.setEnabled(true);
        buttonThree.setEnabled(true);
        buttonFour.setEnabled(true);
        buttonFive.setEnabled(true);
        buttonSix.setEnabled(true);
        buttonSeven.setEnabled(true);
        buttonEight.setEnabled(true);
        buttonNine.setEnabled(true);
        backButton.setEnabled(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Sets a pressed background on ACTION_DOWN and restores a fixed background on ACTION_UP,
        // with the delete key using its own restore colour.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xffbfbfbf);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.btn_back) {
                v.setBackgroundColor(0xffe0e0e0);
            } else {
                v.setBackgroundColor(0xfff5f6f5);
            }
        }
        // Returning false leaves the touch unconsumed, so the button's own click handling still
        // fires onClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Stays 0 for btn_zero, whose case merely reassigns 0.
        int num = 0;
        if (v.getId() == R.id.btn_back) {
            // With zero or one digit typed, the entry is emptied and the first dot cleared, so
            // pressing delete on an empty entry changes nothing.
            if (inputPassword.length() <= 1) {
                inputPassword = "";
                passwordViews[0].setBackgroundResource(R.drawable.password_unselected);
            } else {
                // Drops the last digit; the new length is the index of that digit's dot. For
                // example, "123" becomes "12" and passwordViews[2] is cleared.
                inputPassword = inputPassword.substring(0, inputPassword.length()-1);
                passwordViews[inputPassword.length()].setBackgroundResource(R.drawable.password_unselected);
            }
        } else if (v.getId() == R.id.ib_back) {
            // Sends the header arrow through the leave-confirmation prompt instead of closing
            // directly.
            onBackPressed();
        } else {
            switch (v.getId()) {
                case R.id.btn_one:
                    num = 1;
                    break;
                case R.id.btn_two:
                    num = 2;
                    break;
                case R.id.btn_three:
                    num = 3;
                    break;
                case R.id.btn_four:
                    num = 4;
                    break;
                case R.id.btn_five:
                    num = 5;
                    break;
                case R.id.btn_six:
                    num = 6;
                    break;
                case R.id.btn_seven:
                    num = 7;
                    break;
                case R.id.btn_eight:
                    num = 8;
                    break;
                case R.id.btn_nine:
                    num = 9;
                    break;
                case R.id.btn_zero:
                    num = 0;
                    break;
            }

            // String concatenation appends the digit in decimal, e.g. "12" + 3 gives "123", so
            // leading zeros are kept.
            inputPassword += num;
            // 点亮已输入位数对应的密码圆点
            passwordViews[inputPassword.length()-1].setBackgroundResource(R.drawable.password_selected);

            // Six digits completes an entry; step decides whether it is stored as the first entry
            // or checked as the repeat.
            if (inputPassword.length() == 6) {
                if (step == firstStep) {
                    // 记录是第一次输入的密码，更新step并且清除inputPassword
                    LogUtil.logInfo("SetPassswordActivity", "首次输入的密码：");
                    firstPassword = inputPassword;
                    inputPassword = "";
                    for (View view : passwordViews) {
                        view.setBackgroundResource(R.drawable.password_unselected);
                    }
                    hintText.setText("请再输入一遍");
                    step = confirmStep;
                } else {
                    // 禁用Keypad的所有按钮，消息窗口点击确认后，将会自动返回
                    disableKeypad();
                    // 记载了第一次输入的密码，判断是否和这次输入的是否相同
                    LogUtil.logInfo("SetPassswordActivity", "确认输入的密码：");
                    // Compared as text with String.equals, so "012345" matches only "012345".
                    confirmPassword = inputPassword;
                    if (confirmPassword.equals(firstPassword)) {
                        // 通过intent回传此密码
                        Intent result = new Intent();
                        // The caller gets the password under "EXTRA_PASSWORD" with result code 3;
                        // the keypad is left disabled because finish follows at once.
                        result.putExtra("EXTRA_PASSWORD", inputPassword);
                        setResult(3, result);
                        // Removing the timers before finishing stops a pending timeout from later
                        // setting result code 4.
                        cancelTimers();
                        finish();
                    } else {
                        // 提示两次密码不一致
                        // 重置所有存储的变量，退回到第一步，设置密码
                        cancelTimers();
                        // cancelTimers has already removed both timeout stages here and nothing
                        // reposts them, so after a mismatch this activity no longer times out.
                        enableKeypad();
                        inputPassword = "";
                        firstPassword = "";
                        confirmPassword = "";
                        for (View view : passwordViews) {
                            view.setBackgroundResource(R.drawable.password_unselected);
                        }
                        step = firstStep;
                        // 跳转到密码不一致的信息提示页面
                        Intent infoIntent = new Intent(this, SetPasswordInfoActivity.class);
                        // Info type 1 makes SetPasswordInfoActivity show the mismatch message with
                        // a single button.
                        infoIntent.putExtra(SetPasswordInfoActivity.EXTRA_INFO_TYPE, 1);
                        startActivity(infoIntent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending timeout stage so it cannot run after the activity is destroyed.
        cancelTimers();
    }

    @Override
    public void onBackPressed() {
        // 调用返回键，现在SetPasswordInfoActivity中显示是否放弃设置密码？这是手机钥匙还未注册的提示信息
        Intent infoIntent = new Intent(this, SetPasswordInfoActivity.class);
        // super is not called, so back never closes this screen directly; info type 4 shows the
        // leave prompt, and request code 5 is what onActivityResult matches.
        infoIntent.putExtra(SetPasswordInfoActivity.EXTRA_INFO_TYPE, 4);
        startActivityForResult(infoIntent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 点击是后，退出手机钥匙注册流程
        if (requestCode == 5 && resultCode == 6) {
            // Result code 6 from the prompt means the user chose to leave; this activity then
            // reports result code 2 to its own caller.
            cancelTimers();
            setResult(2);
            finish();
        }
    }

    /**
     * Closes the info screen if one is showing, then this activity; no result is set here, so the
     * caller sees whatever result was set earlier.
     */
    public void exitFlow() {
        if (SetPasswordInfoActivity.instance != null) {
            SetPasswordInfoActivity.instance.finish();
        }
        cancelTimers();
        finish();
    }

    /**
     * Clears instance first, then removes whichever stage is still queued; once timeoutRunnable is
     * null it returns early, so repeated calls only clear instance.
     */
    private void cancelTimers() {
        instance = null;
        if (timeoutRunnable == null) {
            return;
        }
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (exitRunnable != null) {
            handler.removeCallbacks(exitRunnable);
            exitRunnable = null;
        }
    }
}
