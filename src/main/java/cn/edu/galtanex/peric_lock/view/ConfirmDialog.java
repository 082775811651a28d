/*
 * Builds a confirm/cancel dialog in code, without a layout file. The constructor assembles a
 * vertical LinearLayout holding the title, the message and a row of buttons, and both buttons
 * share one click handler. The title and the confirm label can be changed later through chained
 * setters, but the message is fixed at construction.
 */
package cn.edu.galtanex.peric_lock.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and the buttons 确定 and 取消. Either button closes it and
 * tells the listener which one was pressed.
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final Button confirmButton;

    public ConfirmDialog(Context context, int theme, String content, ConfirmListener listener) {
        // Cancelable by default, so the back key can close it.
        this(context, theme, content, true, listener);
    }

    public ConfirmDialog(Context context, int theme, String content, boolean cancelable, final ConfirmListener listener) {
        super(context, theme);
        // Closing the dialog by back does not reach the listener; only the two buttons call it.
        setCancelable(cancelable);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // These padding values are pixels, not dp.
        root.setPadding(48, 32, 48, 32);
        root.setBackgroundColor(0xFFFFFFFF);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        root.addView(titleView);
        TextView message = new TextView(context);
        message.setText(content);
        message.setPadding(0, 24, 0, 24);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText("取消");
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so a listener that opens another dialog or
                // finishes the activity does so with this one already closed.
                dismiss();
                // The flag is true only for the confirm button, matched by reference, so
                // setConfirmText changes the label but not the flag.
                listener.onClick(ConfirmDialog.this, v == confirmButton);
            }
        };
        cancelButton.setOnClickListener(click);
        confirmButton.setOnClickListener(click);
    }

    /**
     * Returns this so the call can be chained after the constructor; the title stays empty until
     * it is set.
     */
    public ConfirmDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public ConfirmDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public interface ConfirmListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
