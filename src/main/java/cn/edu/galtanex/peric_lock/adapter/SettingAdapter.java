/*
 * Binds a list of SettingModel entries to item_setting rows, each showing an arrow image and a
 * name, and reports taps with the row position to one SettingItemClickListener. There are two
 * click paths. onCreateViewHolder makes the adapter itself the row listener, and its onClick reads
 * the position from the view tag. onBindViewHolder, when a listener is already set, replaces that
 * with a listener that also changes the row background. Rows bound before setListener is called
 * keep the adapter's onClick.
 */
package cn.edu.galtanex.peric_lock.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.SettingModel;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> implements View.OnClickListener {

    /**
     * Kept as given; getItemCount and onBindViewHolder read it directly, so it must be non-null.
     */
    private List<SettingModel> models = null;

    private SettingItemClickListener listener = null;

    public SettingAdapter(List<SettingModel> models) {
        this.models = models;
    }

    @NonNull
    @Override
    public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false);
        SettingViewHolder viewHolder = new SettingViewHolder(inflate);
        //添加监听
        inflate.setOnClickListener(this);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(@NonNull final SettingViewHolder viewHolder, final int position) {
        SettingModel model = models.get(position);
        viewHolder.arrowImage.setImageResource(model.getImageId());
        viewHolder.nameText.setText(model.getName());
        //设置tag，用于OnClick(View v)方法中点击事件监听判断点击了哪个item
        viewHolder.root.setTag(position);
        //添加单项点击事件
        if (listener != null) {
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击后设置背景颜色为选中在颜色
                    LogUtil.logDebug("SettingAdapter", "点了");
                    viewHolder.root.setBackgroundResource(R.drawable.click_setting);
                    // Reports the position captured when this row was bound, not the tag value.
                    listener.onItemClick(viewHolder.root, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onClick(View view) {
        //接口不为空，回调接口的方法，参数view是viewHolder的view
        if (listener != null) {
            LogUtil.logDebug("SettingAdapter", "onClick:点了");
            // The tag holds the position stored as an Integer in onBindViewHolder, so the cast
            // unboxes it back to an int.
            listener.onItemClick(view, (int) view.getTag());
        }
    }

    /**
     * 设置点击监听器
     */
    public void setListener(SettingItemClickListener listener) {
        // Call this before rows are bound. A row bound while the listener is null gets no per-row
        // listener, and its taps reach the adapter's onClick instead.
        this.listener = listener;
    }

    /**
     * 单项点击监听接口
     */
    public interface SettingItemClickListener {
        //参数view是被点击的view，参数i是position，为recyclerView中的位置
        void onItemClick(View view, int i);
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView arrowImage;
        TextView nameText;

        public SettingViewHolder(View itemView) {
            super(itemView);
            // root is the whole row view; it takes the click listener and carries the position
            // tag.
            root = itemView;
            arrowImage = (ImageView) itemView.findViewById(R.id.image_arrow);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
        }


    }
}
