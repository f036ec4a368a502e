/*
 * Loads the account-problem URL from the SDK's forget-password config into a WebView inside the
 * shared frame.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zz.sdk.R;
import com.zz.sdk.util.Utils;

/**
 * 账号问题：the account-problem page from the forget-password settings, in a WebView.
 */
public class AccountProblemWebviewDialog extends BaseViewDialog {

    public AccountProblemWebviewDialog(Activity activity) {
        super(activity);
    }

    @Override
    public int getDialogHeight() {
        // Full height, so the page fills the screen instead of wrapping its content; the width
        // stays at the base 90%.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    int getLayoutId() {
        return R.layout.zzsdk_dialog_webview;
    }

    @Override
    void initViews() {
        setTitle(R.string.zzsdk_account_problem);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps the page's links inside this dialog's WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Utils.getSdkConfig().getForgetPwdConfig().accountProblemUrl);
    }

    @Override
    public String toString() {
        return "APWD";
    }
}
