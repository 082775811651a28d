/*
 * Builds 500 ms show and hide AnimatorSets for the view returned by a ToastBuilder, and picks the
 * effect from an integer code: 1 slides from above, 3 slides from below, 2 scales, and any other
 * value fades. Each hide set plays the matching show effect backwards, so callers should pass the
 * same code to both. The sets are only built here, and the caller starts them.
 */
package cn.edu.galtanex.peric_lock.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import cn.edu.galtanex.peric_lock.view.ToastBuilder;

/**
 * 动画类型：1 顶部滑动，2 缩放，3 底部滑动，其他 渐变
 */
public class AnimationFactory {
    /**
     * Slide offsets come from getMeasuredHeight, so the view must already be measured; an
     * unmeasured view reports 0, and the slide then reduces to the alpha fade. For example, a
     * measured height of 120 gives translationY from -120 to 0 for code 1 and from 120 to 0 for
     * code 3.
     */
    public static AnimatorSet createShowAnimator(ToastBuilder toastmanager,int gravity){
        AnimatorSet animatorSet;
        switch (gravity){
            case 1:
                animatorSet =new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "translationY", -toastmanager.getView().getMeasuredHeight(), 0),ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",0,1));
                animatorSet.setDuration(500);
                break;
            case 3:
                animatorSet =new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "translationY", toastmanager.getView().getMeasuredHeight(), 0),ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",0,1));
                animatorSet.setDuration(500);
                break;
            case 2:
                animatorSet =new AnimatorSet();
                // Both axes grow from 0 about the view's pivot, with no alpha change, so the view
                // is fully opaque while it grows.
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "scaleX", 0, 1),ObjectAnimator.ofFloat(toastmanager.getView(),"scaleY",0,1));
                animatorSet.setDuration(500);
                break;
            default:
                animatorSet = new AnimatorSet();
                animatorSet.play(ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",0,1));
                animatorSet.setDuration(500);
                break;
        }
        return animatorSet;
    }

    /**
     * Mirrors createShowAnimator with the same codes and offsets, but moves from 0 out to the edge
     * and from full opacity to none.
     */
    public static AnimatorSet createHideAnimator(ToastBuilder toastmanager,int gravity){
        AnimatorSet animatorSet;
        switch (gravity){
            case 1:
                animatorSet =new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "translationY", 0, -toastmanager.getView().getMeasuredHeight()),ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",1,0));
                animatorSet.setDuration(500);
                break;
            case 3:
                animatorSet =new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "translationY", 0, toastmanager.getView().getMeasuredHeight()),ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",1,0));
                animatorSet.setDuration(500);
                break;
            case 2:
                animatorSet =new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(toastmanager.getView(), "scaleX", 1, 0),ObjectAnimator.ofFloat(toastmanager.getView(),"scaleY",1,0));
                animatorSet.setDuration(500);
                break;
            default:
                animatorSet = new AnimatorSet();
                animatorSet.play(ObjectAnimator.ofFloat(toastmanager.getView(),"alpha",1,0));
                animatorSet.setDuration(500);
                break;
        }
        return animatorSet;
    }
}
