/*
 * Lists the registered locks stored by LockDal in a RecyclerView, sorted by name in descending
 * order, and opens EditRegisteredLockActivity for a tapped lock. loadLocks appends display copies
 * of the database rows to lockList, the same list the adapter draws from. The list is emptied on
 * pause, stop, destroy and after each tap, and refilled in onStart, or in onResume when found
 * empty. A copy gets a default name when the stored one is empty and, for a named lock of type
 * "H-200Z", the type "H-200S+".
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.RegisteredLockAdapter;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 已经注册的智能锁
 */

public class OpenLockActivity extends BaseActivity implements View.OnClickListener {
    //数据库适配类
    LockDal lockDal = new LockDal(this);
    private ImageButton backButton;
    private TextView backText;
    /**
     * The lock last tapped; its fields become the extras sent to the edit screen.
     */
    private LockModel selectedLock;

    //存放已经注册的锁
    private List<LockModel> lockList = new ArrayList<LockModel>();
    //记录从数据库拿到的所有锁
    private List<LockModel> allLocks = new ArrayList<LockModel>();
    /**
     * Set again for each lock: a lock with a null type reads as "H200".
     */
    private String lockType = "H200";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_lock);

    }


    //   显示出得LockList集合
    @Override
    protected void onStart() {
        // loadLocks runs before initView so the new adapter is built over a filled list; both run
        // again each time the screen returns, because onStop emptied the list.
        super.onStart();

        //查询数据库所有的门锁
        loadLocks();

        //显示布局
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter holds this same list object, so clearing it empties what the adapter draws
        // from until the list is loaded again.
        lockList.clear();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A pause without a stop emptied the list; it is loaded and shown again.
        if (lockList.isEmpty()) {
            loadLocks();
            initView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        lockList.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logVerbose("OpenLockActivity", "onDestroy:执行");
        lockList.clear();
    }

    //读取表数据
    private void loadLocks() {
        // A null result from findAll is skipped and the list stays empty. loadLocks only appends,
        // so it relies on lockList being empty when called, which the lifecycle clears provide.
        allLocks = lockDal.findAll();
        if (allLocks != null) {
            for (LockModel lock : allLocks) {
                LogUtil.logDebug("OpenLockActivity", "initLocks:" + lock.toString());
                // Reset for every lock, so a lock with a null type does not inherit the previous
                // lock's decoded type.
                lockType = "H200";
                if (lock.getType() != null) {
                    try {
                        // The raw type bytes are read as ASCII text only to compare them with the
                        // model string; if the charset is rejected, lockType stays "H200".
                        lockType = new String(lock.getType(), "ASCII");
                        LogUtil.logDebug("OpenLockActivity", "initDatas:  lockType:  " + lockType);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("OpenLockActivity", "initDatas:  type类型转换失败 ");
                        e.printStackTrace();
                    }

                }

                // TextUtils.isEmpty is true for null or "", so such locks get the default name and
                // keep their own type bytes even when the type is "H-200Z".
                if (TextUtils.isEmpty(lock.getLockName())) {
                    //锁子的昵称为空，使用默认名称
                    lockList.add(new LockModel(lock.getMac(), lock.getK1(), lock.getK2(), "蓝牙门锁", lock.getNumber(), lock.getSerial(), lock.getType(), lock.getLockVersion(), R.drawable.moregray, R.drawable.smartlock));

                } else {
                    //锁子已经有昵称
                    if (lockType.equals("H-200Z")) {
                        // Example: a named lock whose type decodes to "H-200Z" is added with the
                        // bytes of "H-200S+" as its type; only the list copy is affected, and no
                        // database write happens here.
                        byte[] nameBytes;
                        nameBytes = "H-200S+".getBytes();
                        lockList.add(new LockModel(lock.getMac(), lock.getK1(), lock.getK2(), lock.getLockName(), lock.getNumber(), lock.getSerial(), nameBytes, lock.getLockVersion(), R.drawable.moregray, R.drawable.smartlock));

                    } else {
                        lockList.add(new LockModel(lock.getMac(), lock.getK1(), lock.getK2(), lock.getLockName(), lock.getNumber(), lock.getSerial(), lock.getType(), lock.getLockVersion(), R.drawable.moregray, R.drawable.smartlock));

                    }
                }


            }

            //对lockList集合的 lockName排名
            Collections.sort(lockList, new LockNameComparator());

            //查看排名过后的集合
            Iterator<LockModel> iterator = lockList.iterator();
            // Only logs the sorted order; nothing is removed.
            while (iterator.hasNext()) {
                LockModel registeredLock = iterator.next();
                LogUtil.logDebug("OpenLockActivity", "initLocks:registeredLock:  " + registeredLock.toString());
            }
        }

    }


    private void initView() {


        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);


        // Each call builds a fresh adapter over lockList and binds the listeners again, replacing
        // the previous adapter.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setHasFixedSize(true);

        RegisteredLockAdapter adapter = new RegisteredLockAdapter(lockList);

        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new RegisteredLockAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {

                // A second tap before the edit screen covers this one finds the list cleared.
                if (position >= lockList.size()) {
                    return;
                }
                // 获取被点击的锁子的信息
                selectedLock = lockList.get(position);
                LogUtil.logDebug("OpenLockActivity", "initView:点击了某一个选项");
                LogUtil.logDebug("OpenLockActivity", "initView:registerLockModel:  " + selectedLock.toString());


                // All five extras are read from the copy built in loadLocks, not from the database
                // row.
                Intent intent = new Intent(OpenLockActivity.this, EditRegisteredLockActivity.class);

                //封装信息
                intent.putExtra("EXTRA_RESISTERED_LOCK_MAC", selectedLock.getMac());

                intent.putExtra("EXTRA_RESISTERED_LOCK_NAME", selectedLock.getLockName());

                intent.putExtra("EXTRA_RESISTERED_LOCK_TYPE", selectedLock.getType());

                intent.putExtra("EXTRA_RESISTERED_LOCK_SERIAL", selectedLock.getSerial());

                intent.putExtra("EXTRA_RESISTERED_LOCK_VERSION", selectedLock.getLockVersion());

                // The list is emptied right after the edit screen starts; onStart fills it again
                // when this screen comes back.
                startActivity(intent);
                //页面跳转后，销毁集合信息
                lockList.clear();
            }

        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            //点击了返回按钮
            onBackPressed();
        }
    }

    /*
* 设计了一个比较器，用于排名
* */
    static class LockNameComparator implements Comparator {
        /**
         * Descending order through String.compareTo with the arguments swapped: for names "A" and
         * "B" it returns a positive value, so "B" is placed first.
         */
        @Override
        public int compare(Object o1, Object o2) {
            LockModel lockModel1 = (LockModel) o1;
            LockModel lockModel2 = (LockModel) o2;
            //按昵称降序排列
            return lockModel2.getLockName().compareTo(lockModel1.getLockName());
        }
    }
}
