/*
 * Shows two switches, voice prompt and remote unlock, and seeds them from the SharedPreferences
 * keys "voice_set" and "remoteOpen_set", both defaulting to true. On submit it packs them into a
 * one-byte state and sends it to the lock through the static SearchingActivity instance. The
 * switch listeners only log, so nothing leaves the screen until the commit button is pressed. The
 * preferences are rewritten only after updateVoiceAndRemoteOpenState returns true, so the stored
 * values follow successful sends, not every toggle. Every path through the commit branch ends with
 * finish().
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;

/**
 * 权限管理响应的设置界面
 * 语音提示，播报
 * 远程开锁
 */

public class ManagementSettingActivity extends BaseActivity implements View.OnClickListener {

    private Switch voiceSwitch;
    private Switch remoteOpenSwitch;
    private Button commitButton;
    private ImageButton backButton;
    private TextView backText;
    //语音提示默认开启
    private boolean voiceOpen;
    //远程开锁默认开启
    private boolean remoteOpen;

    /**
     * One-byte payload for updateVoiceAndRemoteOpenState; as a field it starts at 0 and keeps its
     * last written value between submits in the same activity instance.
     */
    private byte[] state = new byte[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangement_setting);

        //得软件上次状态
        voiceOpen = SpUtils.getBoolean(getApplicationContext(), "voice_set", true);
        LogUtil.logDebug("ManagementSettingActivity", "initView:voiceSwithOpen=" + voiceOpen);
        remoteOpen = SpUtils.getBoolean(getApplicationContext(), "remoteOpen_set", true);
        LogUtil.logDebug("ManagementSettingActivity", "initView:remoteOpenSwitchOpen=" + remoteOpen);


        // Must run after both preferences are read, because initView sets the switch states from
        // voiceOpen and remoteOpen.
        initView();

    }


    private void initView() {

        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

        voiceSwitch = (Switch) findViewById(R.id.switch_voice);

        // The initial check state is set before the listener below is attached, so seeding the
        // switch does not trigger its log.
        if (voiceOpen) {
            voiceSwitch.setChecked(true);
            LogUtil.logDebug("ManagementSettingActivity", "initView:voiceSwitch.isChecked()=" + voiceSwitch.isChecked());
        } else {
            voiceSwitch.setChecked(false);
            LogUtil.logDebug("ManagementSettingActivity", "initView:voiceSwitch.isChecked()=" + voiceSwitch.isChecked());
        }
        // Toggling only logs; the value that matters is read from isChecked() when commit is
        // pressed.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //  点击了声音控制
                LogUtil.logDebug("ManagementSettingActivity", "initView:点击了声音控制voiceSwitch.isChecked()=" + voiceSwitch.isChecked());
            }
        });


        remoteOpenSwitch = (Switch) findViewById(R.id.switch_remote_open);

        if (remoteOpen) {
            remoteOpenSwitch.setChecked(true);
            LogUtil.logDebug("ManagementSettingActivity", "initView:bgSwitch.isChecked()=" + remoteOpenSwitch.isChecked());
        } else {
            remoteOpenSwitch.setChecked(false);
            LogUtil.logDebug("ManagementSettingActivity", "initView:bgSwitch.isChecked()=" + remoteOpenSwitch.isChecked());
        }

        remoteOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //点击了密码控制
                LogUtil.logDebug("ManagementSettingActivity", "initView:点击了密码控制remoteOpenSwitch.isChecked()=" + remoteOpenSwitch.isChecked());
            }
        });


        commitButton = (Button) findViewById(R.id.btn_commmit);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_commmit) {
            //点击了提交按钮

            // 1、若两个都关闭     保持原值（初始为0）
            // 2、若只开启远程开锁（只可以打开密码）    1
            // 3、若只开启声音，（也就是开门提示，但不能远程开锁）2
            // 4、若两个都开（密码，声音）    3

            if (remoteOpenSwitch.isChecked() == true && voiceSwitch.isChecked() == false) {
                //   1
                state[0] = (byte) 0x01;
            } else if (remoteOpenSwitch.isChecked() == false && voiceSwitch.isChecked() == true) {
                //   2
                state[0] = (byte) 0x02;
            } else if (remoteOpenSwitch.isChecked() == true && voiceSwitch.isChecked() == true) {
                //   3
                state[0] = (byte) 0x03;
            }
            // Worked case: remote on and voice off writes 0x01, and both on writes 0x03; with both
            // off no branch writes, so the byte keeps its previous value.
            LogUtil.logDebug("ManagementSettingActivity", "onClick:  state" + state[0]);
            //「收到锁的响应」
            if (SearchingActivity.instance != null) {
                // When the static instance is null the byte cannot be sent and the outer else
                // reports failure; only a true return from this call leads to saving.
                if (SearchingActivity.instance.updateVoiceAndRemoteOpenState(state)) {
                    //修改成功
                    LogUtil.logError("ManagementSettingActivity", "状态修改成功");
                    //修改成功，进行保存到：sharedPreferences
                    if (state[0] == 0x00) {
                        // The four branches turn the sent byte back into the two flags (0x00
                        // neither, 0x01 remote only, 0x02 voice only, 0x03 both) and store both
                        // keys each time.
                        voiceOpen = false;
                        remoteOpen = false;
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceOpen);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpen);
                        LogUtil.logDebug("ManagementSettingActivity", "两个全关");
                    } else if (0X01 == state[0]) {
                        voiceOpen = false;
                        remoteOpen = true;
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceOpen);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpen);
                        LogUtil.logDebug("ManagementSettingActivity", "打开了密码");
                    } else if (0x02 == state[0]) {
                        voiceOpen = true;
                        remoteOpen = false;
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceOpen);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpen);
                        LogUtil.logDebug("ManagementSettingActivity", "打开了声音");
                    } else if (0x03 == state[0]) {
                        voiceOpen = true;
                        remoteOpen = true;
                        SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceOpen);
                        SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpen);
                        LogUtil.logDebug("ManagementSettingActivity", "打开了两个");
                    }

                    // The next visit reads the newly saved preferences in onCreate, so the
                    // switches open in the state just sent.
                    finish();

                } else {
                    // On failure the preferences are left untouched, so reopening the screen shows
                    // the switches as last saved.
                    LogUtil.logError("ManagementSettingActivity", "状态修改失败");
                    //修改失败
                    //进行销毁
                    finish();
                    //弹出提示框
                    showToast("修改状态失败");
                }
            } else {
                //修改失败
                //进行销毁
                finish();
                //弹出提示框
                showToast("修改状态失败");
            }

        } else if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            //点击了返回按钮
            onBackPressed();
        }


    }


}
