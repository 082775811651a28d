/*
 * Creates, shows and returns a wait dialog in one call, using the app's dialog style and a
 * horizontal row of a spinner and a message.
 */
package cn.edu.galtanex.peric_lock.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;

/**
 * A spinning wait box with a message; it is already showing when returned.
 */
public class LoadingDialog {

    public static Dialog create(Context context, String message, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(48, 32, 48, 32);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(24, 0, 0, 0);
        root.addView(text);
        dialog.setContentView(root);
        // When cancelable is false, back does not close the dialog and the cancel listener never
        // runs, so the caller must dismiss it.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // show() runs before the return, so callers keep the dialog only to dismiss it later.
        dialog.show();
        return dialog;
    }
}
