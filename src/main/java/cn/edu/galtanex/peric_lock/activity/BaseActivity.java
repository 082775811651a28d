/*
 * Gives the screens in this package a common setup: onCreate locks the screen to portrait and
 * tints the status bar. Subclasses call super.onCreate first and may call setStatusBarColor again
 * to replace that tint. setStatusBarColor makes the status bar translucent through
 * setTranslucentStatus and then passes the color to StatusBarUtil. Two helpers show short or long
 * toasts.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.common.util.StatusBarUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setStatusBarColor(R.color.top_bg_color);
    }

    /**
     * Does nothing below KitKat (API 19); callers in this package pass a color resource id such as
     * R.color.top_bg_color.
     */
    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            StatusBarUtil statusBarUtil = new StatusBarUtil(this);
            statusBarUtil.setTranslucent(true);
            statusBarUtil.setColor(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Only the translucent-status bit is set or cleared and the other window flags are kept;
        // the change takes effect only when setAttributes writes the params back.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Both toast helpers use the application context, so the toast is not tied to this activity
     * instance.
     */
    protected void showLongToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
