/*
 * Fills a list widget with rows of UserInfoModel, each showing a name, a time and a day in three
 * text views. getView inflates item_user_info with the owning InformationActivity's inflater only
 * when no recycled view is passed in. It then stores the three looked-up views in a holder set as
 * that view's tag. When a view is reused, getView reads them back from the tag instead of
 * searching again. Each call then rewrites all three texts from the model at that position, so a
 * recycled row shows only current values.
 */
package cn.edu.galtanex.peric_lock.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.activity.InformationActivity;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;

import java.util.List;

public class UserInfoAdapter extends BaseAdapter {
    private List<UserInfoModel> users = null;
    /**
     * Used only for its layout inflater in getView.
     */
    private InformationActivity activity = null;

    public UserInfoAdapter(List<UserInfoModel> users, InformationActivity activity) {
        this.users = users;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so it follows the item's place in the list rather than
        // the item itself.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        TextView nameText;
        TextView timeText;
        TextView dayText;
        UserInfoViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the layout params on item_user_info's root are not
            // applied by a parent.
            convertView = this.activity.getLayoutInflater().inflate(R.layout.item_user_info, null);
            nameText = (TextView) convertView.findViewById(R.id.tv_username);
            timeText = (TextView) convertView.findViewById(R.id.tv_time);
            dayText = (TextView) convertView.findViewById(R.id.tv_day);
            //将以上三个textview装入viewHolder中.
            viewHolder = new UserInfoViewHolder(nameText, timeText, dayText);
            //将自定义类,也就是装有三个textview的viewHolder与convertView一同交给Tag容器,方便我们复用.
            convertView.setTag(viewHolder);
        } else {
            //复用
            viewHolder = (UserInfoViewHolder) convertView.getTag();
            //再将Tag容器中的viewHolder拿出来,取出其中的三个textview.
            nameText = viewHolder.getNameText();
            timeText = viewHolder.getTimeText();
            dayText = viewHolder.getDayText();
        }

        //从数据源中获取当前对象
        UserInfoModel model = users.get(i);
        //将当前对象的数据加入文本框
        nameText.setText(model.getName());
        timeText.setText(model.getTime());
        dayText.setText(model.getDay());
        //返回视图
        return convertView;
    }

     /**
             * 封装的自定义ViewHolder类
             * 将其中的三个textview对象传入本类,一起管理,减少对资源的调用
             * 便于convertView的复用
             */
            private class UserInfoViewHolder {
                /**
                 * Set once in the constructor and only read afterwards through the getters.
                 */
                private TextView nameText = null;
                private TextView timeText = null;
                private TextView dayText = null;

                public UserInfoViewHolder(TextView nameText, TextView timeText, TextView dayText) {
                    this.nameText = nameText;
                    this.timeText = timeText;
                    this.dayText = dayText;
                }

                public TextView getNameText() {
                    return nameText;
                }

                public TextView getTimeText() {
                    return timeText;
                }

                public TextView getDayText() {
                    return dayText;
                }
            }

}
