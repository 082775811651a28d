/*
 * Shows a toast-like message as a TextView added over the activity's content frame, instead of
 * through the system Toast. A builder collects the type, message, position, duration, colour and
 * listener. show() then builds the view, adds it and starts the show animation, and posts the hide
 * for after the duration. AnimationFactory receives the builder itself, with the view already
 * added and measured.
 */
package cn.edu.galtanex.peric_lock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.AnimationFactory;

/**
 * A toast drawn in the activity's own window: it shows its message for its duration, hides, and
 * then calls its dismiss listener. The position picks the AnimationFactory animation
 * (1 from the top, 3 from the bottom, 2 scaled, other values faded in and out).
 */
public class ToastBuilder {
    /** type 1 shows the warning icon, type 3 the success icon, other types none. */
    private int type;
    /**
     * Empty by default, so a toast shown without setMessage has no text.
     */
    private String message = "";
    private int position;
    /**
     * Milliseconds from the start of the show animation until the hide animation begins.
     */
    private int duration = 2000;
    /**
     * ARGB value: black at 0xCC/0xFF, about 80% opacity.
     */
    private int backgroundColor = 0xCC000000;
    private ToastDismissListener dismissListener;
    private final Activity activity;
    /**
     * Null until show() runs; each call to show() replaces it with a new view.
     */
    private TextView view;

    private ToastBuilder(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    public static ToastBuilder with(Context context) {
        return new ToastBuilder(context);
    }

    public ToastBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public ToastBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public ToastBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public ToastBuilder setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public ToastBuilder setDismissListener(ToastDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public TextView getView() {
        return view;
    }

    public void show() {
        // android.R.id.content is the FrameLayout that holds the activity's layout, so the toast
        // is drawn on top of it.
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        view = new TextView(activity);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(backgroundColor);
        view.setPadding(32, 24, 32, 24);
        view.setMinWidth(160);
        view.setMinHeight(80);
        view.setGravity(Gravity.CENTER);
        if (type == 1 || type == 3) {
            // The icon goes on the left of the text.
            view.setCompoundDrawablesWithIntrinsicBounds(type == 1 ? R.drawable.warning_icon : R.drawable.succeed_icon, 0, 0, 0);
            view.setCompoundDrawablePadding(16);
        }
        // Example: position 3 gives BOTTOM|CENTER_HORIZONTAL, and 0, 2 or any other value centres
        // the toast.
        int gravity = position == 1 ? Gravity.TOP : position == 3 ? Gravity.BOTTOM : Gravity.CENTER;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL);
        content.addView(view, params);
        // Measuring with unspecified specs gives the view a measured size before its first layout,
        // when the show animator is built right after.
        view.measure(0, 0);
        AnimationFactory.createShowAnimator(this, position).start();
        // Posted to the main looper, because the hide animation and removeView have to run on the
        // UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Animator hide = AnimationFactory.createHideAnimator(ToastBuilder.this, position);
                hide.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is removed only after the hide animation ends and before the
                        // listener runs, so the listener sees the toast already gone.
                        content.removeView(view);
                        if (dismissListener != null) {
                            dismissListener.onDismiss(ToastBuilder.this);
                        }
                    }
                });
                hide.start();
            }
        }, duration);
    }

    public interface ToastDismissListener {
        void onDismiss(ToastBuilder toast);
    }
}
