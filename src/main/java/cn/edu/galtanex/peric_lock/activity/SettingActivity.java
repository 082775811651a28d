/*
 * Builds the settings screen from two RecyclerView lists and a background-detection switch. A list
 * click is matched by the item's display name and opens that item's activity, while isNavigating
 * blocks a second launch until onStart clears it on return. The switch starts from the
 * "BackGroundSet" boolean in SpUtils and writes each change back there. Both header back controls
 * and the system back key start MainActivity with a slide animation and finish this screen.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.SettingAdapter;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.models.SettingModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置Activity
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Backs the first list; click positions index straight into it, so its order is the display
     * order.
     */
    private List<SettingModel> menuItems = new ArrayList<>();
    private List<SettingModel> aboutItems = new ArrayList<>();
    private ImageButton backButton;
    private TextView backText;
    /**
     * Last tapped item of the first list; only read inside that list's click listener.
     */
    private SettingModel selectedItem;
    private SettingModel selectedAboutItem;

    private static final int[] MENU_ATTRS = {android.R.attr.listDivider};
    /**
     * Mirrors the stored "BackGroundSet" value; rewritten and saved on each switch change.
     */
    private boolean backgroundEnabled;

    private Switch bgSwitch;

    /*防止重复跳转的标志*/
    private boolean isNavigating;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Must run before initViews, since the adapters are created over these lists and
        // setHasFixedSize assumes their size does not change.
        addMenuItems();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logVerbose("SettingActivity","onStart:执行");
        // Reset on every onStart, so items become clickable again after returning from a screen
        // they opened; on first start it is already false by default.
        isNavigating = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void addMenuItems() {
        // These names must match the strings compared in the click listeners; changing one side
        // alone leaves the item with no action.
        menuItems.add(new SettingModel("已注册门锁", R.drawable.moregray));
        menuItems.add(new SettingModel("远程开启", R.drawable.moregray));
        menuItems.add(new SettingModel("帮助与报修", R.drawable.moregray));

        aboutItems.add(new SettingModel("关于我们", R.drawable.moregray));
        aboutItems.add(new SettingModel("用户协议", R.drawable.moregray));
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        SettingAdapter adapter = new SettingAdapter(menuItems);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new SettingAdapter.SettingItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                LogUtil.logDebug("SettingActivity", "initViewhastoch:" + isNavigating);
                // The adapter position indexes menuItems directly, which relies on the adapter
                // showing exactly this list.
                selectedItem = menuItems.get(position);
                /*避免重复跳转*/
                if (("已注册门锁").equals(selectedItem.getName()) && !isNavigating) {
                    isNavigating = true;
                    Intent regist_intent = new Intent(SettingActivity.this, RegisteredLockActivity.class);
                    startActivity(regist_intent);
                } else if (("远程开启").equals(selectedItem.getName()) && !isNavigating) {
                    isNavigating = true;
                    Intent remote_intent = new Intent(SettingActivity.this, RemoteOpenActivity.class);
                    startActivity(remote_intent);
                } else if (("帮助与报修").equals(selectedItem.getName()) && !isNavigating) {

                    isNavigating = true;
                    Intent helpandRepair_intent = new Intent(SettingActivity.this, HelpAndRepairActivity.class);
                    startActivity(helpandRepair_intent);
                }
            }
        });

        RecyclerView recyclerView_two = (RecyclerView) findViewById(R.id.recycler_view_two);
        recyclerView_two.setLayoutManager(new LinearLayoutManager(this));
        recyclerView_two.setHasFixedSize(true);
        SettingAdapter adapter_two = new SettingAdapter(aboutItems);
        recyclerView_two.setAdapter(adapter_two);
        adapter_two.setListener(new SettingAdapter.SettingItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Same name-matching and isNavigating guard as the first list, applied to the
                // about items.
                selectedAboutItem = aboutItems.get(position);
                /*避免重复跳转*/
                if (("用户协议").equals(selectedAboutItem.getName()) && !isNavigating) {
                    isNavigating = true;
                    Intent user_intent = new Intent(SettingActivity.this, UserAgreementActivity.class);
                    startActivity(user_intent);
                } else if (("关于我们").equals(selectedAboutItem.getName()) && !isNavigating) {
                    isNavigating = true;
                    Intent remote_intent = new Intent(SettingActivity.this,AboutUsActivity.class);
                    startActivity(remote_intent);
                }
            }
        });

        /*设置开启后台探测功能*/
        bgSwitch = (Switch)findViewById(R.id.switch_bg);
        // Defaults to false when nothing has been stored yet.
        backgroundEnabled = SpUtils.getBoolean(getApplicationContext(), "BackGroundSet",false);
        // Both branches install listeners that save the new checked state under "BackGroundSet"
        // and show a toast; they differ only in what they log.
        if(backgroundEnabled){
            LogUtil.logDebug("SettingActivity", "initView:bgControl=" + backgroundEnabled);
            // The initial state is set before any listener is attached, so restoring it does not
            // write to SpUtils or show a toast.
            bgSwitch.setChecked(true);

            /*实现图标改变之后的操作*/
            bgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtil.logDebug("SettingActivity", "initView:bgSwitch.isChecked()=" + bgSwitch.isChecked());

                    // Inside this callback the switch already holds its new state, so reading
                    // bgSwitch.isChecked() gives the same value as isChecked.
                    if(!bgSwitch.isChecked()){ // 开始是打开的，现在关闭后台
                        LogUtil.logDebug("SettingActivity", "initView:开始是打开的，现在关闭后台");
                        backgroundEnabled = false;
                        SpUtils.putBoolean(getApplicationContext(), "BackGroundSet", backgroundEnabled);
                        showToast("已关闭后台探测");
                    }else {// 开始是打开的，现在开启后台
                        LogUtil.logDebug("SettingActivity", "initView:开始是打开的，现在开启后台");
                        backgroundEnabled = true;
                        SpUtils.putBoolean(getApplicationContext(), "BackGroundSet", backgroundEnabled);
                        showToast("已开启后台探测");
                    }

                }
            });
        }else{

            LogUtil.logDebug("SettingActivity", "initView:bgControl=" + backgroundEnabled);
            bgSwitch.setChecked(false);

            bgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!bgSwitch.isChecked()){ // 开始是关闭的，现在关闭后台
                        LogUtil.logDebug("SettingActivity", "initView:开始是关闭的，现在关闭后台");
                        backgroundEnabled = false;
                        SpUtils.putBoolean(getApplicationContext(), "BackGroundSet", backgroundEnabled);
                        showToast("已关闭后台探测");
                    }else {// 开始是关闭的，现在开启后台
                        LogUtil.logDebug("SettingActivity", "initView:开始是关闭的，现在开启后台");
                        backgroundEnabled = true;
                        SpUtils.putBoolean(getApplicationContext(), "BackGroundSet", backgroundEnabled);
                        showToast("已开启后台探测");
                    }

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The header arrow and its text label both behave like the system back key.
        if (v.getId() == R.id.ib_back||v.getId() == R.id.tv_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; MainActivity is then started
        // explicitly and the slide animation applied to that switch.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }
}
