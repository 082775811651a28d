/*
 * Lists LockModel entries in a RecyclerView, each with an arrow image, a lock image and the lock
 * name, and reports row clicks to one OnItemClickListener set from outside. Created rows use the
 * adapter as their click handler, and binding tags each row with its position. When a listener is
 * set before binding, the row gets a handler that highlights it and reports the bound position.
 * The highlight is cleared on every rebind.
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
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.util.List;

/**
 * @ClassName : RegisteredLockAdapter
 * @Usage: 已经注册的锁的Adapter
 */

public class RegisteredLockAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * 创建集合对象（本类自定义对象）
     */
    private List<LockModel> lockModels;

    /**
     * 用来实现监听的各种监听器
     */
    private OnItemClickListener onItemClickListener = null;

    /**
     * 构造函数传参
     */
    public RegisteredLockAdapter(List<LockModel> lockModels) {
        // Keeps the caller's list by reference; the adapter never changes it, and updates appear
        // after the RecyclerView is notified.
        this.lockModels = lockModels;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Only createRegisteredLockViewHolder makes holders, so this cast holds for every view
        // type.
        bindViewHolder((RegisteredLockAdapter.RegisteredLockViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRegisteredLockViewHolder(viewGroup, i);
    }

    /**
     * 创建自定义Holder
     * 返回实例ViewHolder实例
     */
    public RegisteredLockAdapter.RegisteredLockViewHolder createRegisteredLockViewHolder(ViewGroup viewGroup, int i) {
        // With attachToRoot false, the parent supplies layout params and RecyclerView attaches the
        // row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_registered_lock,
                viewGroup, false);
        /*将对应i实例化的View放置到ViewHolder中*/
        RegisteredLockAdapter.RegisteredLockViewHolder holder = new RegisteredLockAdapter.RegisteredLockViewHolder(view);
        // This handler stays only on rows bound while no listener was set; otherwise binding
        // overwrites it.
        view.setOnClickListener(this);
        return holder;
    }

    /**
     * Fills a row from the LockModel at position, taking both image resource ids and the lock name
     * straight from the model.
     */
    public void bindViewHolder(RegisteredLockAdapter.RegisteredLockViewHolder holder, final int position) {
        LockModel lockModel = lockModels.get(position);
        holder.imageArrow.setImageResource(lockModel.getImageArrowId());
        holder.lockImage.setImageResource(lockModel.getImageLockId());
        holder.nameText.setText(lockModel.getLockName());
        // A recycled row drops the highlight of the row it showed before.
        holder.itemView.setBackgroundResource(0);

        /*将位置传递给onClick监听方法*/
        holder.itemView.setTag(position);
        // The listener is checked per bind, so setting it later changes only rows bound
        // afterwards; earlier rows reach it through the tag.
        if (RegisteredLockAdapter.this.onItemClickListener != null) {
            final RegisteredLockAdapter.RegisteredLockViewHolder finalHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //TODO: 可以在这里判断用户点击哪个再启动控制器跳转到哪个页面
                    LogUtil.logDebug("RegisteredLockAdapter", "onBindViewHolder:  点了");
                    finalHolder.itemView.setBackgroundResource(R.drawable.click_setting);
                    // The highlight set just above lasts until this holder is bound again and its
                    // background is reset.
                    onItemClickListener.onItemClick(finalHolder.itemView, position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return lockModels.size();
    }


    @Override
    public void onClick(View view) {
        if (onItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            LogUtil.logDebug("RegisteredLockAdapter", "onClick:点了");
            // The position comes from the Integer tag written during binding.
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
    public void setOnItemClickListener(RegisteredLockAdapter.OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }


    /**
     * 自定义ViewHolder，继承RecyclerView.ViewHolder
     * 主要用于存放一个布局的实例
     */
    public static class RegisteredLockViewHolder extends RecyclerView.ViewHolder {
        /**
         * rootView and itemView are the same view; the three controls are found once per holder.
         */
        View rootView;
        ImageView imageArrow;
        ImageView lockImage;
        TextView nameText;

        /**
         * 在自定义Holder构造函数中,获得对应的各种控件
         *
         * @param view 从父类继承而来
         */
        public RegisteredLockViewHolder(View view) {
            super(view);
            rootView = view;
            /*获得各个控件*/
            imageArrow = (ImageView) view.findViewById(R.id.image_arrow);
            lockImage = (ImageView) view.findViewById(R.id.image_lcok);
            nameText = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
