/*
 * Shows the records read from a lock in a swipeable pager: card users, pending users, fingerprint
 * users, logs and, for one lock type, a device info page. onCreate reads the lock type and
 * identity bytes from the launching Intent. It then runs one init method per type, which binds
 * that layout's buttons and fills three lists indexed by page number: cached page views, data
 * lists and adapters. The data lists come from SearchingActivity.instance when it exists.
 * PageAdapter builds each page lazily from those lists, and onClick and onPageSelected move and
 * highlight pages with the same indexes. The public static instance lets other code reach this
 * activity, for example to call removeUser, until finish or onDestroy clears it.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.LogInfoAdapter;
import cn.edu.galtanex.peric_lock.adapter.UserInfoAdapter;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 信息界面活动
 * 显示卡片、指纹、手机和日志
 */
public class InformationActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Both back controls, this image button and the text beside it, open the same confirmation
     * dialog in every lock type.
     */
    private ImageButton ib_back;
    private TextView tv_back;
    /**
     * Each layout binds only some of these buttons. Card and phone are bound for every type, and
     * btn_log for H200, H200s, H400 and H200Z. btn_about is bound only for H200, btn_setting for
     * every type but H200, and btn_fingerprint for H400, H200Z and H300Z. A button that is not
     * bound stays null, so onClick and onPageSelected touch only the buttons their lockType branch
     * binds.
     */
    private Button btn_card, btn_phone, btn_log, btn_about, btn_setting, btn_fingerprint;
    /**
     * The pager's page index is the shared key into pageViews, pageDataLists and adapters, and
     * into the button mapping in onClick and onPageSelected.
     */
    private ViewPager vp_inform;
    // 页面集合
    private List<View> pageViews;
    // 页面所需数据集合
    private List<List<? extends Object>> pageDataLists;
    // 用户集合
    private List<UserInfoModel> cardInfos, fingerprintInfos, phoneInfos;
    // 日志集合
    private List<LogInfoModel> logInfos;
    // 适配器集合
    private List<BaseAdapter> adapters;
    // 用户信息适配器
    private UserInfoAdapter cardAdapter, fingerprintAdapter, phoneAdapter;
    // 日志信息适配器
    private LogInfoAdapter logAdapter;
    // 当前实例
    public static InformationActivity instance;
    /**
     * Holds the last user row tapped on any user page. It is set just before that row's detail
     * screen starts and stays null until the first tap.
     */
    public UserInfoModel g_UserModel;
    // 销毁时从handler中移除的任务
    private Runnable pollTask = null;
    /**
     * Handler callbacks that releaseTasks removes when the activity is destroyed; both start as
     * null.
     */
    private Runnable retryTask = null;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity, which for an Activity is the main thread.
     */
    private Handler handler = new Handler();

    // ===============锁信息======================
    private String modelNumberText;
    /**
     * Display strings filled by readLockInfo, each falling back to 未知 when its extra is missing.
     * Only the H200 about page, page index 3, shows them.
     */
    private String serialText;
    private String versionText;

    /**
     * onCreate replaces this default with the EXTRA_LOCKTYPE string. The value then selects the
     * layout, the click mapping, the highlight scheme and the page builder. The recognised values
     * are H200, H200s, H300, H400, H200Z and H300Z, compared case-sensitively with equals on the
     * literal, so a null value matches none of them and does not throw.
     */
    private String lockType ="BLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the branch below, because that branch and every later lockType check
        // depend on the type read here.
        readLockInfo();//读取锁具信息

        // 将自身引用赋值给静态成员变量
        instance = this;

        // Each branch calls setContentView for its own layout and fills pageViews, pageDataLists
        // and adapters. onResume and PageAdapter read those lists and assume that one of these
        // branches has run.
        if ("H200".equals(lockType)) {
            LogUtil.logDebug("InformationActivity", "onCreate:  初始化的是： 蓝牙门锁");
            // 初始化视图
            initH200Views();
        } else if ("H200s".equals(lockType)) {
            // 初始化视图
            LogUtil.logDebug("InformationActivity", "onCreate:  初始化的是： 蓝牙新一代门锁");
            initH200sViews();
        } else if ("H300".equals(lockType)) {
            // 初始化视图
            LogUtil.logDebug("InformationActivity", "onCreate:  初始化的是： 改进版门锁");
            initH300Views();
        } else if ("H400".equals(lockType)) {
            LogUtil.logDebug("InformationActivity", "onCreate:  初始化的是： 指纹门锁");
            // 初始化视图
            initH400Views();
        }else if("H200Z".equals(lockType)){
            // H200Z reuses H400's fingerprint layout and builds the same four pages in the same
            // order.
            initH200ZViews();
        }else if("H300Z".equals(lockType)){
            initH300ZViews();
        }
    }

    /**
     * 初始化H200Views
     */
    private void initH200Views() {
        // 设置布局
        setContentView(R.layout.activity_information);
        // 获取控件
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        btn_log = (Button) findViewById(R.id.btn_log);
        btn_log.setOnClickListener(this);
        btn_about = (Button) findViewById(R.id.btn_about);
        btn_about.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // Sized for H200's four pages: three list pages (card users, pending users, logs) plus an
        // about page. The about page has no adapter or data list, so adapters and pageDataLists
        // hold three entries while pageViews holds four.
        adapters = new ArrayList<>(3);
        pageViews = new ArrayList<>(4);
        pageDataLists = new ArrayList<>(3);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            // getUsers feeds the card page, getPendingUsers the phone page and getLogs the log
            // page. The adapters below wrap whatever lists these getters return. When
            // SearchingActivity has no instance, empty lists give empty pages rather than null
            // adapter sources.
            cardInfos = SearchingActivity.instance.getUsers();
            phoneInfos = SearchingActivity.instance.getPendingUsers();
            logInfos = SearchingActivity.instance.getLogs();
        } else {
            cardInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
            logInfos = new ArrayList<>();
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);
        // 创建日志适配器
        logAdapter = new LogInfoAdapter(logInfos, this);

        // pageViews.size() is the pager's page count, so these four null slots make four pages. A
        // null slot tells instantiateItem that the page has not been built yet; for example, slot
        // 3 stays null until the pager first asks for the about page.
        for (int i = 0; i< 4; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将三个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        // This order is the page order: card 0, phone 1, log 2. onClick and onPageSelected select
        // and highlight pages by the same numbers.
        pageDataLists.add(phoneInfos);
        pageDataLists.add(logInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        // PageAdapter calls adapters.get(position), which relies on this order. Page 3, the about
        // page, has no adapter and is never looked up here.
        adapters.add(phoneAdapter);
        adapters.add(logAdapter);
        // 为ViewPager设置适配器
        vp_inform.setAdapter(new PageAdapter());
    }


    /**
     * 初始化H200Sviews
     */
    private void initH200sViews() {
        // 设置布局
        setContentView(R.layout.activity_h200s_information);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        btn_log = (Button) findViewById(R.id.btn_log);
        btn_log.setOnClickListener(this);
        // H200s has a settings button in place of the about button. It opens
        // ManagementSettingActivity instead of selecting a page.
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        adapters = new ArrayList<>(3);
        // Three pages, each backed by an adapter: card 0, phone 1, log 2. There is no about page
        // for this type.
        pageViews = new ArrayList<>(3);
        pageDataLists = new ArrayList<>(3);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            cardInfos = SearchingActivity.instance.getUsers();
            phoneInfos = SearchingActivity.instance.getPendingUsers();
            logInfos = SearchingActivity.instance.getLogs();
        } else {
            cardInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
            logInfos = new ArrayList<>();
            // Logged only on this fallback path. The pages are still built, just empty.
            LogUtil.logVerbose("InformationActivity", "收到数据日志信息是空！");
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);
        // 创建日志适配器
        logAdapter = new LogInfoAdapter(logInfos, this);

        // One null slot per page, so getCount returns 3 for H200s.
        for (int i = 0; i < 3; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将三个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        pageDataLists.add(phoneInfos);
        pageDataLists.add(logInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        adapters.add(phoneAdapter);
        adapters.add(logAdapter);
        // 为ViewPager设置适配器
        LogUtil.logInfo("InformationActivity", "listPhoneInfos=" + phoneInfos);
        // The pager adapter is set only after the slots are filled, because the ViewPager asks
        // getCount and instantiates pages from these lists once its adapter is set.
        vp_inform.setAdapter(new PageAdapter());
    }
    /**
     * 初始化H300Views
     */
    private void initH300Views() {
        // 设置布局
        setContentView(R.layout.activity_gaijin_information);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        // H300's layout offers only card, phone and settings: there is no log button and no log
        // page.
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // Two pages only, card 0 and phone 1. logInfos and fingerprintInfos are not assigned for
        // this type.
        adapters = new ArrayList<>(2);
        pageViews = new ArrayList<>(2);
        pageDataLists = new ArrayList<>(2);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            cardInfos = SearchingActivity.instance.getUsers();
            // Only the card and pending-user lists are read. No logs are fetched for H300.
            phoneInfos = SearchingActivity.instance.getPendingUsers();
        } else {
            cardInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);

        // Two slots make getCount return 2 for H300.
        for (int i = 0; i < 2; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将两个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        pageDataLists.add(phoneInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        adapters.add(phoneAdapter);
        // 为ViewPager设置适配器
        vp_inform.setAdapter(new PageAdapter());
    }


    /**
     * 初始化H400Views
     */
    private void initH400Views() {
        // 设置布局
        setContentView(R.layout.activity_fingerprint_information);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        btn_log = (Button) findViewById(R.id.btn_log);
        btn_log.setOnClickListener(this);
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        // The fingerprint button is bound here and in the H200Z and H300Z init methods, whose
        // layouts contain it.
        btn_fingerprint = (Button) findViewById(R.id.btn_fingerprint);
        btn_fingerprint.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // Four pages, all with adapters: card 0, phone 1, fingerprint 2, log 3.
        adapters = new ArrayList<>(4);
        pageViews = new ArrayList<>(4);
        pageDataLists = new ArrayList<>(4);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            cardInfos = SearchingActivity.instance.getUsers();
            // getNewUsers feeds the fingerprint page. It is kept as its own field so that
            // removeUser can target it by package id.
            fingerprintInfos = SearchingActivity.instance.getNewUsers();
            phoneInfos = SearchingActivity.instance.getPendingUsers();
            logInfos = SearchingActivity.instance.getLogs();
        } else {
            cardInfos = new ArrayList<>();
            fingerprintInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
            logInfos = new ArrayList<>();
            LogUtil.logVerbose("InformationActivity", "收到数据日志信息是空！");
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);
        // 创建指紋适配器
        fingerprintAdapter = new UserInfoAdapter(fingerprintInfos, this);
        // 创建日志适配器
        logAdapter = new LogInfoAdapter(logInfos, this);

        // Four slots make the pager show four pages for H400.
        for (int i = 0; i < 4; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将四个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        // Phone comes before fingerprint, so fingerprint is page 2 and logs are page 3. onClick,
        // onPageSelected and the position == 3 log check in instantiateItem all assume this order.
        pageDataLists.add(phoneInfos);
        pageDataLists.add(fingerprintInfos);
        pageDataLists.add(logInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        adapters.add(phoneAdapter);
        adapters.add(fingerprintAdapter);
        // The adapters list mirrors pageDataLists entry for entry, so page 2 shows
        // fingerprintAdapter over fingerprintInfos.
        adapters.add(logAdapter);
        // 为ViewPager设置适配器
        LogUtil.logInfo("InformationActivity", "listPhoneInfos=" + phoneInfos);
        vp_inform.setAdapter(new PageAdapter());
    }


    /**
     * 初始化H200ZViews
     */
    private void initH200ZViews() {
        // 设置布局
        setContentView(R.layout.activity_fingerprint_information);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        btn_log = (Button) findViewById(R.id.btn_log);
        btn_log.setOnClickListener(this);
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        btn_fingerprint = (Button) findViewById(R.id.btn_fingerprint);
        btn_fingerprint.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // Same four-page arrangement as H400, and tapping a user row opens the same detail screen,
        // ManageCardActivity.
        adapters = new ArrayList<>(4);
        pageViews = new ArrayList<>(4);
        pageDataLists = new ArrayList<>(4);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            cardInfos = SearchingActivity.instance.getUsers();
            // Same data sources as H400: getNewUsers supplies the fingerprint list shown on page
            // 2.
            fingerprintInfos = SearchingActivity.instance.getNewUsers();
            phoneInfos = SearchingActivity.instance.getPendingUsers();
            logInfos = SearchingActivity.instance.getLogs();
        } else {
            cardInfos = new ArrayList<>();
            fingerprintInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
            logInfos = new ArrayList<>();
            LogUtil.logVerbose("InformationActivity", "收到数据日志信息是空！");
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);
        // 创建指紋适配器
        fingerprintAdapter = new UserInfoAdapter(fingerprintInfos, this);
        // 创建日志适配器
        logAdapter = new LogInfoAdapter(logInfos, this);

        // Four placeholders give a four-page pager, ending with the log page at index 3.
        for (int i = 0; i < 4; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将四个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        pageDataLists.add(phoneInfos);
        pageDataLists.add(fingerprintInfos);
        pageDataLists.add(logInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        adapters.add(phoneAdapter);
        adapters.add(fingerprintAdapter);
        adapters.add(logAdapter);
        // 为ViewPager设置适配器
        LogUtil.logInfo("InformationActivity", "listPhoneInfos=" + phoneInfos);
        vp_inform.setAdapter(new PageAdapter());
    }

    /**
     * 初始化H300ZViews
     */
    private void initH300ZViews() {
        // 设置布局
        setContentView(R.layout.activity_h300z_information);
        btn_card = (Button) findViewById(R.id.btn_card);
        btn_card.setOnClickListener(this);
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        // H300Z binds settings and fingerprint but no log button, so its log page at index 3 can
        // be reached only by swiping.
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        btn_fingerprint = (Button) findViewById(R.id.btn_fingerprint);
        btn_fingerprint.setOnClickListener(this);
        vp_inform = (ViewPager) findViewById(R.id.vp_inform);
        vp_inform.setOnPageChangeListener(this);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        // Four entries end up in each of these lists despite the initial capacity of three.
        // ArrayList grows as needed, so the capacity is only a sizing hint.
        adapters = new ArrayList<>(3);
        pageViews = new ArrayList<>(3);
        pageDataLists = new ArrayList<>(3);

        // 从SearchingActivity获得数据
        if (SearchingActivity.instance != null) {
            cardInfos = SearchingActivity.instance.getUsers();
            fingerprintInfos = SearchingActivity.instance.getNewUsers();
            phoneInfos = SearchingActivity.instance.getPendingUsers();
            logInfos = SearchingActivity.instance.getLogs();
        } else {
            cardInfos = new ArrayList<>();
            fingerprintInfos = new ArrayList<>();
            phoneInfos = new ArrayList<>();
            logInfos = new ArrayList<>();
            LogUtil.logVerbose("InformationActivity", "收到数据日志信息是空！");
        }
        // 创建用户适配器
        cardAdapter = new UserInfoAdapter(cardInfos, this);
        // 创建Phone适配器
        phoneAdapter = new UserInfoAdapter(phoneInfos, this);
        // 创建指紋适配器
        fingerprintAdapter = new UserInfoAdapter(fingerprintInfos, this);
        // 创建日志适配器
        logAdapter = new LogInfoAdapter(logInfos, this);

        // Four slots make getCount return 4, so the pager includes the log page at index 3 even
        // though no button selects it.
        for (int i = 0; i < 4; i++) {
            // 给ListView加入null占位
            pageViews.add(null);
        }
        // 分别将四个列表放入对应的数据列表中
        pageDataLists.add(cardInfos);
        pageDataLists.add(phoneInfos);
        pageDataLists.add(fingerprintInfos);
        pageDataLists.add(logInfos);
        // 给适配器赋值
        adapters.add(cardAdapter);
        adapters.add(phoneAdapter);
        adapters.add(fingerprintAdapter);
        adapters.add(logAdapter);
        // 为ViewPager设置适配器
        LogUtil.logInfo("InformationActivity", "listPhoneInfos=" + phoneInfos);
        // From here on, page 0 is cards, 1 phones, 2 fingerprints and 3 logs for H300Z.
        vp_inform.setAdapter(new PageAdapter());
    }

    /**
     * 从Intent中读取锁具信息
     */
    private void readLockInfo(){
        // Reads the extras from the Intent that started this activity. A missing byte-array extra
        // comes back as null and is handled below.
        Intent intent = getIntent();
        byte[] version = intent.getByteArrayExtra("EXTRA_VERSION");
        byte[] modelNumber = intent.getByteArrayExtra("EXTRA_MODEL_NUMBER");
        byte[] serial = intent.getByteArrayExtra("EXTRA_SERIAL");
        // Overwrites the BLE default; if the extra is missing, lockType becomes null.
        lockType = intent.getStringExtra("EXTRA_LOCKTYPE");


        LogUtil.logDebug("InformationActivity", "getLockInfo:  门锁类型：" + lockType);
        LogUtil.logDebug("InformationActivity","getLockInfo:  版本信息："+ Arrays.toString(version));
        LogUtil.logDebug("InformationActivity","getLockInfo:  门锁型号："+Arrays.toString(modelNumber ));
        LogUtil.logDebug("InformationActivity","getLockInfo:  序列号："+ Arrays.toString(serial));

        // A non-null version array must hold at least two bytes, because bytes 0 and 1 are read
        // without a length check. The text is V, then the high and low nibble of byte 0, then the
        // high and low nibble of byte 1, joined by string concatenation of what ByteUtils returns.
        if (version != null)
            versionText = "V" + ByteUtils.highNibble(version[0]) + ByteUtils.lowNibble(version[0]) + ByteUtils.highNibble(version[1])
                    + ByteUtils.lowNibble(version[1]);
        else
            versionText = "未知";
        if (modelNumber != null) {
            try {
                // The catch is needed because this String constructor declares the checked
                // UnsupportedEncodingException. If it is thrown, the page shows 查询错误！ in place of
                // the model number.
                modelNumberText = new String(modelNumber, "ASCII");
            } catch (UnsupportedEncodingException e) {
                modelNumberText = "查询错误！";
                e.printStackTrace();
            }
        } else {
            modelNumberText = "未知";
        }
        if (serial != null) {
            try {
                // Decoded like the model number, with the same error and missing-extra fallbacks.
                serialText = new String(serial, "ASCII");
            } catch (UnsupportedEncodingException e) {
                serialText = "查询错误！";
                e.printStackTrace();
            }
        } else {
            serialText = "未知";
        }


    }
    @Override
    protected void onResume() {
        super.onResume();

        // 通知数据发生变化
        Iterator<BaseAdapter> iterator = adapters.iterator();
        // Runs on first start and on each return from a detail or settings screen. Notifying every
        // adapter makes the list pages redraw from their current contents, for example after
        // removeUser dropped an entry.
        while (iterator.hasNext()) {
            iterator.next().notifyDataSetChanged();
        }
    }



    @Override
    public void onClick(View v) {
        // Branches on lockType first because the same button id maps to different page indexes per
        // type. btn_log selects page 2 on H200 and H200s but page 3 on H400 and H200Z. For
        // example, on H400 a tap on btn_fingerprint calls setCurrentItem(2); when the page
        // changes, this fires onPageSelected(2) and highlights the fingerprint button.
        if("H200".equals(lockType)){
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
                case R.id.btn_log:
                    vp_inform.setCurrentItem(2);
                    break;
                case R.id.btn_about:
                    // The about page exists only for H200, at index 3.
                    vp_inform.setCurrentItem(3);
                    break;
            }
        }else if("H200s".equals(lockType)){
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_setting:
                    // Settings opens on top of this screen without finishing it, so onResume
                    // refreshes the lists when the user comes back.
                    Intent intent = new Intent(InformationActivity.this,ManagementSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
                case R.id.btn_log:
                    vp_inform.setCurrentItem(2);
                    break;
            }

        }else if("H300".equals(lockType)){
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_setting:
                    LogUtil.logDebug("InformationActivity", "onClick:点击了2");
                    // Same settings route as H200s; this screen stays on the back stack
                    // underneath.
                    Intent intent = new Intent(InformationActivity.this, ManagementSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
            }
        }else if("H400".equals(lockType)){
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_setting:
                    Intent intent = new Intent(InformationActivity.this, ManagementSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
                // The fingerprint page is index 2 here because phone precedes it in the page
                // lists.
                case R.id.btn_fingerprint:
                    vp_inform.setCurrentItem(2);
                    break;
                case R.id.btn_log:
                    vp_inform.setCurrentItem(3);
                    break;
            }
        }else if("H200Z".equals(lockType)){
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_setting:
                    Intent intent = new Intent(InformationActivity.this, ManagementSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
                case R.id.btn_fingerprint:
                    vp_inform.setCurrentItem(2);
                    break;
                case R.id.btn_log:
                    vp_inform.setCurrentItem(3);
                    break;
            }
        }else if("H300Z".equals(lockType)){
            // No log case here, because H300Z's layout binds no log button.
            switch (v.getId()) {
                case R.id.ib_back:
                    showExitDialog();
                    break;
                case R.id.tv_back:
                    showExitDialog();
                    break;
                case R.id.btn_setting:
                    Intent intent = new Intent(InformationActivity.this, ManagementSettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_card:
                    vp_inform.setCurrentItem(0);
                    break;
                case R.id.btn_phone:
                    vp_inform.setCurrentItem(1);
                    break;
                case R.id.btn_fingerprint:
                    vp_inform.setCurrentItem(2);
                    break;
            }
        }
    }

    /**
     * 显示退出页面
     */
    private void showExitDialog() {
        // 显示退出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
        // Shared by both back controls and the Back key, so every exit path asks for confirmation
        // first.
        builder.setMessage("确认返回吗？");
        builder.setTitle("提示");
        // 添加答案
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming goes to MainActivity rather than simply returning to the previous
                // screen.
                Intent intent = new Intent(InformationActivity.this, MainActivity.class);
                startActivity(intent);

                // 发送销毁广播
                Intent destroyIntent = new Intent("com.example.destroy");
                // Sends a broadcast with a custom destroy action so that receivers registered for
                // that action elsewhere can react. It goes out before finish() closes this screen.
                sendBroadcast(destroyIntent);

                // finish() also clears the static instance through the override below.
                finish();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog; the activity and the current page stay as they
                // were.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Swaps the button backgrounds so that only the button for the selected page shows its
        // highlighted drawable (card1, phone1, log1, about1 or zhiwen2) and every other button
        // shows its plain one. The position-to-button mapping mirrors onClick for each lockType.
        // For example, on H200s position 2 sets log1 on btn_log and plain drawables on card and
        // phone.
        if("H200".equals(lockType)){
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_about.setBackgroundResource(R.drawable.abouttwo);
            } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_about.setBackgroundResource(R.drawable.abouttwo);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log1);
                btn_about.setBackgroundResource(R.drawable.abouttwo);
            } else if (position == 3) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_about.setBackgroundResource(R.drawable.about1);
            }
        }else if("H200s".equals(lockType)){
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
            } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
                btn_log.setBackgroundResource(R.drawable.log);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log1);
            }
        }else if("H300".equals(lockType)){
            // H300 has no log button, so only card and phone change. Position 2 sets both to
            // plain.
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
            } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
            }
        }else if("H400".equals(lockType)){
            // Every bound button is set in each branch, so no highlight is left over from the
            // previously selected page.
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
           } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
                btn_log.setBackgroundResource(R.drawable.log);
               btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen2);
            } else if (position == 3) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log1);
           btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            }
        }else if("H200Z".equals(lockType)){
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen2);
            } else if (position == 3) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_log.setBackgroundResource(R.drawable.log1);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            }
        }else if("H300Z".equals(lockType)){
            // Position 3, the log page, matches no branch here, so the buttons keep whatever
            // backgrounds they had when that page is shown.
            if (position == 0) {
                btn_card.setBackgroundResource(R.drawable.card1);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            } else if (position == 1) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone1);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen);
            } else if (position == 2) {
                btn_card.setBackgroundResource(R.drawable.card);
                btn_phone.setBackgroundResource(R.drawable.phone);
                btn_fingerprint.setBackgroundResource(R.drawable.zhiwen2);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * ViewPager适配器
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count comes from the placeholder list, not from the adapters, so H200's
            // about page counts even though it has no adapter.
            LogUtil.logDebug("InformationActivity", "MyPagerAdatper:listViews.size():  " + pageViews.size());

            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // A null slot means this page has never been built. After the first build the view is
            // cached in pageViews and reused, so each page is constructed at most once per
            // activity.
            if (pageViews.get(position) == null) {
                LogUtil.logDebug("InformationActivity", "instantiateItem:position   "+position);
                LogUtil.logDebug("InformationActivity", "instantiateItem:lockType   "+lockType);

                if ("H200".equals(lockType)) {
                    // About page: an inflated layout filled with the lock strings from
                    // readLockInfo. It has no adapter and no click handling.
                    if (position == 3) {
                        view = getLayoutInflater().inflate(R.layout.view_about, container, false);
                        ((TextView) view.findViewById(R.id.tv_model_number)).setText("型　号：" + modelNumberText);
                        ((TextView) view.findViewById(R.id.tv_serial_number)).setText("版本号：" + versionText);
                        ((TextView) view.findViewById(R.id.tv_version_number)).setText("序列号：" + serialText);
                    } else if (position == 2) {
                        // Log pages use an inflated layout whose lv_logs list gets the
                        // LogInfoAdapter. Log rows get no click listener, so they only display.
                        view = getLayoutInflater().inflate(R.layout.view_log_infos, container, false);
                        ((ListView) view.findViewById(R.id.lv_logs)).setAdapter(adapters.get(position));
                    } else {
                        // Card and phone pages are bare ListViews created in code and sized to
                        // fill the page.
                        view = new ListView(InformationActivity.this);
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                        ((ListView) view).setAdapter(adapters.get(position));
                        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            // position is instantiateItem's page index, captured by this listener;
                            // position2 is the tapped row. The row's item comes from that page's
                            // adapter and is cast to UserInfoModel, which holds because only
                            // user-list pages get this listener.
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                                // 传递选中项
                                UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                        position2);
                                // Stored on the activity before the detail screen starts, so the
                                // selected model is still reachable here while that screen is
                                // open.
                                g_UserModel = userModel;
                                Intent detailIntent = new Intent(InformationActivity.this, ManageCardActivity.class);
                                // The model travels as an Intent extra, so putExtra compiles only
                                // because UserInfoModel is Serializable or Parcelable.
                                detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                                // The page index is passed as the user type: for example 0 for the
                                // card page and 1 for the phone page.
                                detailIntent.putExtra("EXTRA_USER_TYPE", position);
                                startActivity(detailIntent);
                            }
                        });
                    }
                }else if("H200s".equals(lockType)){
                    LogUtil.logDebug("InformationActivity", "instantiateItem:H200s门锁");
                    // H200s has no about page: index 2 is the log page, and 0 and 1 are user
                    // lists.
                    if (position == 2) {
                        view = getLayoutInflater().inflate(R.layout.view_log_infos, container, false);
                        ((ListView) view.findViewById(R.id.lv_logs)).setAdapter(adapters.get(position));
                    }else {
                        view = new ListView(InformationActivity.this);
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                        ((ListView) view).setAdapter(adapters.get(position));
                        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                                // 传递选中项
                                UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                        position2);
                                g_UserModel = userModel;
                                Intent detailIntent = new Intent(InformationActivity.this, ManageCardActivity.class);
                                detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                                detailIntent.putExtra("EXTRA_USER_TYPE", position);
                                startActivity(detailIntent);
                            }
                        });
                    }
                }else if("H300".equals(lockType)){
                    // Every H300 page is a user list, and a tapped row opens
                    // ManageCardForGJActivity rather than ManageCardActivity.
                    LogUtil.logDebug("InformationActivity", "instantiateItem:H300");
                    view = new ListView(InformationActivity.this);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));
                    ((ListView) view).setAdapter(adapters.get(position));
                    ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                            // 传递选中项
                            UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                    position2);
                            g_UserModel = userModel;
                            Intent detailIntent = new Intent(InformationActivity.this, ManageCardForGJActivity.class);
                            detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                            detailIntent.putExtra("EXTRA_USER_TYPE", position);
                            startActivity(detailIntent);
                        }
                    });
                }else if("H400".equals(lockType)){
                    LogUtil.logError("InformationActivity", "instantiateItem: H400");
                    // For H400, index 3 is the log page. Indexes 0 to 2, including the fingerprint
                    // list at 2, are user lists that open ManageCardActivity.
                    if (position == 3){
                        view = getLayoutInflater().inflate(R.layout.view_log_infos, container, false);
                        ((ListView) view.findViewById(R.id.lv_logs)).setAdapter(adapters.get(position));
                    }
                    else {view = new ListView(InformationActivity.this);
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                        ((ListView) view).setAdapter(adapters.get(position));
                        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                                // 传递选中项
                                UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                        position2);
                                g_UserModel = userModel;
                                Intent detailIntent = new Intent(InformationActivity.this, ManageCardActivity.class);
                                detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                                detailIntent.putExtra("EXTRA_USER_TYPE", position);
                                startActivity(detailIntent);
                            }
                        });
                    }
                }else if("H200Z".equals(lockType) || ("H300Z".equals(lockType) && position == 3)){
                    // For H200Z, pages 0 to 2 are user lists and page 3 is the log layout, the
                    // same arrangement as H400.
                    LogUtil.logDebug("InformationActivity", "instantiateItem: H200Z");
                    if (position == 3){
                        view = getLayoutInflater().inflate(R.layout.view_log_infos, container, false);
                        ((ListView) view.findViewById(R.id.lv_logs)).setAdapter(adapters.get(position));
                    }
                    else {view = new ListView(InformationActivity.this);
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                        ((ListView) view).setAdapter(adapters.get(position));
                        ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                                // 传递选中项
                                UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                        position2);
                                g_UserModel = userModel;
                                Intent detailIntent = new Intent(InformationActivity.this, ManageCardActivity.class);
                                detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                                detailIntent.putExtra("EXTRA_USER_TYPE", position);
                                startActivity(detailIntent);
                            }
                        });
                    }
                }else if("H300Z".equals(lockType)){
                    LogUtil.logDebug("InformationActivity", "instantiateItem:H300Z");
                    // H300Z's user pages are lists whose detail screen is shared with H300; its log
                    // page, index 3, is built as H200Z's above.
                    view = new ListView(InformationActivity.this);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));
                    ((ListView) view).setAdapter(adapters.get(position));
                    ((ListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                            // 传递选中项
                            UserInfoModel userModel = (UserInfoModel) adapters.get(position).getItem(
                                    position2);
                            g_UserModel = userModel;
                            // Sends the page index as the user type, so on H300Z a tapped
                            // fingerprint row passes 2.
                            Intent detailIntent = new Intent(InformationActivity.this, ManageCardForGJActivity.class);
                            detailIntent.putExtra("EXTRA_USER_MODEL", userModel);
                            detailIntent.putExtra("EXTRA_USER_TYPE", position);
                            startActivity(detailIntent);
                        }
                    });
                }
                // Caches the new view in its slot so that later instantiateItem calls for this
                // position reuse it.
                pageViews.set(position, view);
                // instantiateItem must attach the view to the container itself; the pager only
                // lays out views that have already been added.
                container.addView(view);
            } else {
                // Re-attaches the cached view that destroyItem detached earlier.
                container.addView(pageViews.get(position));
                view = pageViews.get(position);
            }
            return view;
        }

        /**
         * Detaches the page view but leaves it in pageViews, so the page keeps its list state and
         * is re-added rather than rebuilt.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes the activity directly; only the
        // dialog's confirm button finishes it.
        showExitDialog();
        LogUtil.logVerbose("InformationActivity", "销毁InformaionActiivty");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logVerbose("InformationActivity", "销毁InformaionActiivty");
        // Removes pending handler callbacks and clears the static instance, including when the
        // system destroys the activity without finish().
        releaseTasks();
    }

    /**
     * The outer pollTask check gates both removals, so retryTask is removed only when pollTask is
     * also non-null.
     */
    private void releaseTasks() {
        // 释放Task
        if (pollTask != null) {
            // 释放队列
            if (pollTask != null) {
                handler.removeCallbacks(pollTask);
                pollTask = null;
            }
            if (retryTask != null) {
                handler.removeCallbacks(retryTask);
                retryTask = null;
            }
        }
        // 释放指针引用
        instance = null;
    }

    @Override
    public void finish() {
        // 释放指针
        instance = null;
        // instance is cleared before super.finish, so code reading the static sees null as soon as
        // finishing starts, before onDestroy runs.
        super.finish();
    }

    /**
     * 从链表中移除用户
     *
     * @param model 用户模型
     */
    public void removeUser(UserInfoModel model) {
        // The package id decides which list the model is removed from: 0x51 and 0x52 target the
        // phone list, 0x57 and 0x58 the fingerprint list, and any other id the card list. Matching
        // compares the byte content of getUserId with Arrays.equals rather than object identity,
        // so a different object with the same id bytes still finds its entry.
        int packageID = model.getPackageId();
        // The adapters are not notified here; onResume refreshes them when this activity returns
        // to the foreground.
        if (packageID == 0x51 || packageID == 0x52) {
            try {
                // Any exception thrown by the loop is caught and discarded, so this method does
                // not throw from here.
                for (UserInfoModel phone : phoneInfos) {
                    if (Arrays.equals(model.getUserId(), phone.getUserId())) {
                        phoneInfos.remove(phone);
                    }
                }
            } catch (Exception e) {

            }
        } else if (packageID == 0x57 || packageID == 0x58) {
            try {
                for (UserInfoModel phone : fingerprintInfos) {
                    if (Arrays.equals(model.getUserId(), phone.getUserId())) {
                        fingerprintInfos.remove(phone);
                    }
                }
            } catch (Exception e) {

            }
        }else {
            try {
                for (UserInfoModel card : cardInfos) {
                    if (Arrays.equals(model.getUserId(), card.getUserId())) {
                        cardInfos.remove(card);
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
