/*
 * Backs a ListView of online locks with LockModel rows that show the lock name, using the
 * item_remoteopen_lock row layout. getView inflates a new row on every call, ignoring convertView,
 * and logs each lock's name and serial number. The serial logging runs inside a try block, so a
 * failing conversion only logs an error and the row is still returned.
 */
package cn.edu.galtanex.peric_lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.util.Arrays;
import java.util.List;

/**
 * @ClassName RepairsServiceOnlineLockAdapter
 * @Usage: 在线锁列表的Adapter
 */
public class RepairsServiceOnlineLockAdapter extends BaseAdapter {

    private Context context;
    private List<LockModel> lockModels;

    public RepairsServiceOnlineLockAdapter(Context context, List<LockModel> lockModels) {
        this.context = context;
        this.lockModels = lockModels;
    }

    @Override
    public int getCount() {
        return lockModels.size();
    }

    @Override
    public Object getItem(int start) {
        return lockModels.get(start);
    }

    @Override
    public long getItemId(int id) {
        // Row ids are just positions.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /*从item中导入布局*/
        convertView = LayoutInflater.from(context).inflate(R.layout.item_remoteopen_lock, null);
        if (convertView != null) {
            TextView textView = convertView.findViewById(R.id.tv_name);
            /*去数据集合中的第position条数据，并显示*/
            textView.setText(lockModels.get(position).getLockName());
            LogUtil.logDebug("RepairsServiceOnlineLockAdapter", "放入的名称是：" +
                    lockModels.get(position).getLockName());
            // Logs the serial three ways: as a decimal byte array, as the string from
            // HexUtils.bytesToHex, and as the result of passing that string back through
            // HexUtils.hexToBytes.
            try {
                LogUtil.logDebug("RepairsServiceOnlineLockAdapter", "序列号是：" +
                        Arrays.toString(lockModels.get(position).getSerial()));
                LogUtil.logDebug("RepairsServiceOnlineLockAdapter", "序列号16进制字符串是：" +
                        HexUtils.bytesToHex(lockModels.get(position).getSerial()));
                LogUtil.logDebug("RepairsServiceOnlineLockAdapter", "序列号字符串是：" +
                        HexUtils.hexToBytes(HexUtils.bytesToHex(lockModels.get(position).getSerial())));
                lockModels.get(position).getSerial();
            } catch (Exception e) {
                // Any exception here is logged with its stack trace, and the filled row is still
                // returned.
                LogUtil.logError("RemoteOpenLockAdapter", "字节序列号转换字符串错误");
                e.printStackTrace();
            }
        }
        return convertView;
    }
}
