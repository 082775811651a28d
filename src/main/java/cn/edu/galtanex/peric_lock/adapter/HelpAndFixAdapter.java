/*
 * Fills a RecyclerView with HelpAndFixModel rows, each an arrow image and a name, and reports row
 * clicks to one OnItemClickListener set from outside. Each created row gets the adapter as its
 * click handler, and binding tags the row with its position. If a listener is already set when a
 * row binds, binding swaps that handler for one that highlights the row and reports the position
 * captured then. Otherwise the adapter's onClick recovers the position from the tag.
 */
package cn.edu.galtanex.peric_lock.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.HelpAndFixModel;

import java.util.List;

/**
 * @ClassName HelpAndFixAdapter
 * @Usage: 使用帮助和反馈问题的Adapter
 */
public class HelpAndFixAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * 创建集合对象（本类自定义对象）
     */
    private List<HelpAndFixModel> helpAndFixModels;

    /**
     * 构造函数传参
     */
    public HelpAndFixAdapter(List<HelpAndFixModel> helpAndFixModels) {
        // Holds the caller's list by reference, so added or removed items appear only after the
        // RecyclerView is notified and rebinds.
        this.helpAndFixModels = helpAndFixModels;
    }

    /**
     * 用来实现监听的各种监听器
     */
    private OnItemClickListener onItemClickListener = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHelpAndFixViewHolder is the only source of holders; the
        // view type i is ignored.
        bindViewHolder((HelpAndFixViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHelpAndFixViewHolder(viewGroup, i);
    }

    /**
     * 创建自定义Holder
     * 返回实例ViewHolder实例
     */
    public HelpAndFixViewHolder createHelpAndFixViewHolder(ViewGroup viewGroup, int i) {
        // With attachToRoot false, the parent supplies layout params while RecyclerView does the
        // attaching itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_help_and_fix,
                viewGroup, false);
        /*将对应i实例化的View放置到ViewHolder中*/
        HelpAndFixViewHolder holder = new HelpAndFixViewHolder(view);
        // Acts as the row's click handler until a bind with a listener present replaces it with
        // the highlighting one.
        view.setOnClickListener(this);
        return holder;
    }

    /**
     * 通过getImageId() getName()获取构造方法中传入的参数，显示在控件上
     *
     * @param holder   内部静态控件
     * @param position 列表中的位置
     */
    public void bindViewHolder(HelpAndFixViewHolder holder, final int position) {
        HelpAndFixModel helpAndFixModel = helpAndFixModels.get(position);
        /*在Holder中取得对应控件对象，使用并更新*/
        holder.arrowImage.setImageResource(helpAndFixModel.getImageId());
        holder.nameText.setText(helpAndFixModel.getName());
        /*将位置传递给onClick监听方法*/
        holder.itemView.setTag(position);
        // Checked at each bind, so a listener set after rows are bound reaches those rows only
        // through the tag-based onClick until they rebind.
        if (HelpAndFixAdapter.this.onItemClickListener != null) {
            final HelpAndFixAdapter.HelpAndFixViewHolder finalHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //TODO: 可以在这里判断用户点击哪个再启动控制器跳转到哪个页面
                    LogUtil.logDebug("HelpAndFixAdapter", "点了");
                    finalHolder.itemView.setBackgroundResource(R.drawable.click_setting);
                    // position is the final parameter captured at bind time, not a fresh lookup.
                    onItemClickListener.onItemClick(finalHolder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return helpAndFixModels.size();
    }


    @Override
    public void onClick(View view) {
        if (onItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            LogUtil.logDebug("HelpAndFixAdapter", "onClick:点了");
            // Unboxes the Integer position stored on the row during binding.
            onItemClickListener.onItemClick(view, (int) view.getTag());
        }
    }


    /**
     * 创建一个回调接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * 在activity中设置监听器的时候用到
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    /**
     * 自定义ViewHolder，继承RecyclerView.ViewHolder
     * 主要用于存放一个布局的实例
     */
    public static class HelpAndFixViewHolder extends RecyclerView.ViewHolder {
        /**
         * rootView is the same view as itemView; the lookups below happen once per holder, not on
         * every bind.
         */
        View rootView;
        ImageView arrowImage;
        TextView nameText;

        /**
         * 在自定义Holder构造函数中,获得对应的各种控件
         *
         * @param view 从父类继承而来
         */
        public HelpAndFixViewHolder(View view) {
            super(view);
            rootView = view;
            /*获得各个控件*/
            arrowImage = (ImageView) view.findViewById(R.id.image_arrow);
            nameText = (TextView) view.findViewById(R.id.tv_name);

        }
    }
}
