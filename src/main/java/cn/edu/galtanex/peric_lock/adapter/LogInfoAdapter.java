/*
 * Backs a ListView with LogInfoModel rows, each showing a date and time, a key and an event.
 * getView inflates a row only when the ListView offers no view to recycle. It stores the row's
 * three TextViews in a holder kept in the view's tag, so recycled rows skip findViewById. Rows are
 * inflated through the InformationActivity's layout inflater.
 */
package cn.edu.galtanex.peric_lock.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.activity.InformationActivity;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;

import java.util.List;

/**
 * @ClassName LogInfoAdapter
 * @Usage: LogInfo adapter，连接ListView中Item项和数据
 */
public class LogInfoAdapter extends BaseAdapter {

    private List<LogInfoModel> logInfoModelList;
    /**
     * Used only for its LayoutInflater when a new row must be inflated.
     */
    private InformationActivity informationActivity;

    public LogInfoAdapter(List<LogInfoModel> logInfoModelList, InformationActivity informationActivity) {
        this.logInfoModelList = logInfoModelList;
        this.informationActivity = informationActivity;
    }

    @Override
    public int getCount() {
        return logInfoModelList.size();
    }

    @Override
    public Object getItem(int i) {
        return logInfoModelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup
            viewGroup) {
         /*定义一个viewHolder，用于存取各个控件实例*/
        LogInfoViewHolder logInfoViewHolder;
        TextView timeText;
        TextView keyText;
        TextView eventText;
        // A null convertView means no row is available for reuse, so a new one is built and given
        // a holder.
        if (convertView == null) {
            /*将布局文件加载进来，实例化为View*/
            convertView = informationActivity.getLayoutInflater().inflate(R.layout.item_log, null);
            /*获得各个控件*/
            timeText = (TextView) convertView.findViewById(R.id.tv_time);
            keyText = (TextView) convertView.findViewById(R.id.tv_key);
            eventText = (TextView) convertView.findViewById(R.id.tv_event);
            /*定义一个Holder,传入控件实例*/
            logInfoViewHolder = new LogInfoViewHolder(timeText, keyText, eventText);
            /*将Holder放到View中*/
            convertView.setTag(logInfoViewHolder);
        } else {
            /*重复利用View时，重用Holder里的控件对象*/
            logInfoViewHolder = (LogInfoViewHolder) convertView.getTag();
            // A recycled view carries the holder attached when it was first built, because each
            // new row gets one before it is returned.
            timeText = logInfoViewHolder.getTimeText();
            keyText = logInfoViewHolder.getKeyText();
            eventText = logInfoViewHolder.getEventText();
        }
        /*通过getDate() getTime() getKey() getEvent()得到数据，显示在各个控件中*/
        LogInfoModel logInfoModel = logInfoModelList.get
                (position);
        // Date and time share one TextView on two lines, with the date above the time.
        timeText.setText(logInfoModel.getDate() + "\n" + logInfoModel.getTime());
        keyText.setText(logInfoModel.getKey());
        eventText.setText(logInfoModel.getEvent());

        return convertView;
    }

    /**
     * This is a plain holder for the three TextViews, and the getters return the stored
     * references.
     */
    private class LogInfoViewHolder {
        TextView timeText;
        TextView keyText;
        TextView eventText;

        public LogInfoViewHolder(TextView timeText, TextView keyText, TextView eventText) {
            this.timeText = timeText;
            this.keyText = keyText;
            this.eventText = eventText;

        }

        public TextView getTimeText() {
            return timeText;
        }

        public TextView getKeyText() {
            return keyText;
        }

        public TextView getEventText() {
            return eventText;
        }
    }

}
