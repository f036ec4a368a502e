package com.zz.sdk.lib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.zz.sdk.R;

/** Chainable AlertDialog with a centred bold title, a styled message and coloured buttons. */
public class CommonAlertDialog {

    private final Context context;
    private final AlertDialog.Builder builder;
    private final TextView titleView;
    private final TextView messageView;
    private int titleSize = 17;
    private int messageSize = 14;
    private int messageColor;
    private int messagePadding = 16;
    private boolean styleButtons;

    public CommonAlertDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        titleView = new TextView(context);
        messageView = new TextView(context);
        messageColor = context.getResources().getColor(R.color.zzsdk_first_text_color);
    }

    /** Sets the title text. */
    public CommonAlertDialog setTitle(String title) {
        titleView.setText(title);
        builder.setCustomTitle(titleView);
        return this;
    }

    /** Sets the title size in sp, applied by applyTitleStyle. */
    public CommonAlertDialog setTitleSize(int sp) {
        titleSize = sp;
        return this;
    }

    /** Applies size, bold face, centring and padding to the title. */
    public CommonAlertDialog applyTitleStyle() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(context.getResources().getColor(R.color.zzsdk_title_text_color));
        int p = dp(16);
        titleView.setPadding(p, p, p, 0);
        return this;
    }

    /** Sets the message text. */
    public CommonAlertDialog setMessage(String message) {
        messageView.setText(message);
        builder.setView(messageView);
        return this;
    }

    /** Sets the message size in sp, applied by applyMessageStyle. */
    public CommonAlertDialog setMessageSize(int sp) {
        messageSize = sp;
        return this;
    }

    /** Sets the message colour from a colour resource id, applied by applyMessageStyle. */
    public CommonAlertDialog setMessageColor(int colorResId) {
        messageColor = context.getResources().getColor(colorResId);
        return this;
    }

    /** Sets the message padding in dp, applied by applyMessageStyle. */
    public CommonAlertDialog setMessagePadding(int dpValue) {
        messagePadding = dpValue;
        return this;
    }

    /** Applies size, colour, padding and centring to the message. */
    public CommonAlertDialog applyMessageStyle() {
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSize);
        messageView.setTextColor(messageColor);
        int p = dp(messagePadding);
        messageView.setPadding(p, p, p, p);
        messageView.setGravity(Gravity.CENTER);
        return this;
    }

    /** Colours the buttons once the dialog is shown. */
    public CommonAlertDialog applyButtonStyle() {
        styleButtons = true;
        return this;
    }

    /** Sets the positive button. */
    public CommonAlertDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /** Sets the negative button. */
    public CommonAlertDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /** Creates and shows the dialog. */
    public void show() {
        AlertDialog dialog = builder.create();
        dialog.show();
        if (styleButtons) {
            colour(dialog.getButton(DialogInterface.BUTTON_POSITIVE), R.color.zzsdk_main_visual_color);
            colour(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), R.color.zzsdk_first_text_color);
        }
    }

    private void colour(Button button, int colorResId) {
        if (button != null) {
            button.setTextColor(context.getResources().getColor(colorResId));
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
