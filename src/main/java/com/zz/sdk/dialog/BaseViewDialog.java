package com.zz.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk.R;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK's dialogs: a shared frame (title bar with back, title, right button and close)
 * around the dialog's own layout, its launch data, and the loading, toast and size helpers.
 * DialogLauncher keeps the open dialogs in a stack and calls the onPause/onResume hooks.
 */
public abstract class BaseViewDialog extends Dialog implements View.OnClickListener {
    protected final Activity activity;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final DisplayMetrics displayMetrics;
    protected final SessionManager loginHandler = SessionManager.getInstance();

    private final Map<String, Object> data = new HashMap<>();
    private View rootView;
    private TextView titleView, rightButton;
    private ProgressDialog loadingDialog;
    private boolean destroyed;

    public BaseViewDialog(Activity activity) {
        this(activity, ResourceHelper.getResId(activity, R.style.ZZThemeCustomDialog));
    }

    public BaseViewDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        setCancelable(isCancelable());
        setOnShowListener(dialog -> onShow());
    }

    /** The dialog's own layout inside the frame; 0 for none. */
    abstract int getLayoutId();

    /** Looks up and binds the views, after createView. */
    abstract void initViews();

    /** Takes the launch data; subclasses read their keys with getExtra after calling this. */
    public void initData(Map<String, Object> extras) {
        data.clear();
        if (extras != null) {
            data.putAll(extras);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key) {
        return (T) data.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key, T def) {
        Object value = data.get(key);
        return value != null ? (T) value : def;
    }

    /** New launch data holding this dialog's data, for the next dialog. */
    public DialogLauncher.LaunchParams<String, Object> buildArgs() {
        DialogLauncher.LaunchParams<String, Object> params = DialogLauncher.newParams();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * The shared frame with this dialog's layout inside; null means no view.
     */
    protected View createView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View root = inflater.inflate(R.layout.zzsdk_dialog_base, null);
        if (getLayoutId() != 0) {
            inflater.inflate(getLayoutId(), (FrameLayout) root.findViewById(R.id.zzsdk_content), true);
        }
        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = createView();
        if (rootView != null) {
            setContentView(rootView);
            titleView = findViewById(R.id.zzsdk_title);
            rightButton = findViewById(R.id.zzsdk_right_btn);
            View back = findViewById(R.id.zzsdk_back);
            View close = findViewById(R.id.zzsdk_close);
            back.setVisibility(getExtra("key_show_back", true) ? View.VISIBLE : View.GONE);
            close.setVisibility(getExtra("key_show_close", false) ? View.VISIBLE : View.GONE);
            back.setOnClickListener(this);
            close.setOnClickListener(this);
        }
        initViews();
        getWindow().setLayout(getDialogWidth(), getDialogHeight());
    }

    /** Back closes this dialog; close closes every SDK dialog. */
    @Override
    public void onClick(View v) {
        int id = getViewId(v);
        if (id == R.id.zzsdk_back) {
            closeDialog();
        } else if (id == R.id.zzsdk_close) {
            DialogLauncher.closeAll(activity);
        }
    }

    public int getDialogWidth() {
        return (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.9);
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected boolean isCancelable() {
        return false;
    }

    /** Called once the dialog first shows. */
    public void onShow() {
    }

    /** Called when the dialog is shown again on top of the stack. */
    public void onResume() {
    }

    /** Called when another dialog covers this one. */
    public void onPause() {
    }

    /** Called once the dialog is closed. */
    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    /** Every way of closing ends here: the stack forgets this dialog and shows the one below. */
    @Override
    public void dismiss() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        DialogLauncher.remove(this);
        hideLoading();
        super.dismiss();
        onDestroy();
    }

    public void closeDialog() {
        dismiss();
    }

    public int getViewId(View v) {
        return v.getId();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setRightButtonClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    public void showLoading(CharSequence msg, boolean cancelable) {
        hideLoading();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(msg == null ? getString(R.string.zzsdk_wait) : msg);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showToast(CharSequence msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public String getString(int resId) {
        return activity.getString(ResourceHelper.getResId(activity, resId));
    }

    public int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /** Fills the screen, above the status bar. */
    public void setupFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setBackgroundRes(int colorRes) {
        rootView.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, colorRes)));
    }
}
