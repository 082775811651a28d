/*
 * Shows the About Us entries as a vertical RecyclerView list built from four fixed items. onCreate
 * fills the list in initData, and then initView hands it to the adapter and wires the back
 * controls. A tap on an item looks up the entry at that position and keeps it in selectedItem. It
 * then logs which entry was tapped by matching its label, and the back controls go to
 * onBackPressed.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.AboutUsAdapter;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.AboutUsModel;

import java.util.ArrayList;
import java.util.List;

public class AboutUsActivityRecy extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    /**
     * The adapter is built from this list, and the click handler uses the reported positions as
     * indexes into it.
     */
    private List<AboutUsModel> aboutUsItems = new ArrayList<>();
    private TextView backText;
    private AboutUsModel selectedItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        LogUtil.logVerbose("AboutUsActivityRecy", "onCreate:执行" );
        // initView builds the adapter from aboutUsItems, so the list is filled here first.
        initData();
        initView();
    }

    /**
     * 初始化数据
     */
    public void initData(){
        // Each entry pairs a label with two drawable ids; these labels are also the strings the
        // click handler compares against.
        aboutUsItems.add(new AboutUsModel("微信公众号", R.drawable.wechat, R.drawable.moregray));
        aboutUsItems.add(new AboutUsModel("联系电话", R.drawable.phoneabuoutus, R.drawable.moregray));
        aboutUsItems.add(new AboutUsModel("电子邮箱", R.drawable.email, R.drawable.moregray));
        aboutUsItems.add(new AboutUsModel("官方网站", R.drawable.address, R.drawable.moregray));
    }

    /**
     * 初始化视图
     */
    public void initView(){
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list's own size does not depend on its contents, so the RecyclerView can skip
        // re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // 创建 adapter 并将其附加到 RecyclerView
        AboutUsAdapter adapter = new AboutUsAdapter(aboutUsItems);
        recyclerView.setAdapter(adapter);

        //点击事件
        adapter.setOnItemClickListener(new AboutUsAdapter.OnItemClickListener(){

            @Override
            public void onItemClick(View view, int i) {
                // i is the tapped position in aboutUsItems; selectedItem keeps the most recently
                // tapped entry.
                selectedItem = aboutUsItems.get(i);
                LogUtil.logDebug("AboutUsActivityRecy", "initView: 点击了："+ aboutUsItems.get(i));
                // Branches match on the label text, so if a label in initData changes without a
                // matching change here, that click skips every branch and only the general log
                // line above runs.
                if ("微信公众号".equals(selectedItem.getName())) {
                    LogUtil.logDebug("AboutUsActivityRecy", "initView: 点击了：微信公众号");
                }else if ("联系电话".equals(selectedItem.getName())) {
                    LogUtil.logDebug("AboutUsActivityRecy", "initView: 点击了：联系电话");
                } else if ("电子邮箱".equals(selectedItem.getName())) {
                    LogUtil.logDebug("AboutUsActivityRecy", "initView: 点击了：电子邮箱");
                } else if ("官方网站".equals(selectedItem.getName())){
                    LogUtil.logDebug("AboutUsActivityRecy", "initView: 点击了：官方网站");
                }
            }
        });
    }



    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_back || view.getId() == R.id.tv_back){
            onBackPressed();
        }
    }
}
