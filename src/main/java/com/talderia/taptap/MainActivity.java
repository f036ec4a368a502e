/*
 * Hosts the game as a local web page. onCreate reloads the settings, builds the WebView with notch
 * margins, sets up the ad and share helpers and exposes NativeBridge, all before loading
 * index.html. A query on the launch intent's data URI is passed on to the page. callJs is the path
 * from native code back into the page, and onDestroy detaches the bridge and frees the WebView.
 */
package com.talderia.taptap;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ellavex.PublicDef;
import com.ellavex.TapTapAd;
import com.ellavex.WXShare;

import org.json.JSONArray;

/**
 * The game screen: a WebView running index.html from the preload path, inset by the notch
 * offsets, with the "NativeBridge" JavaScript interface for ads and WeChat sharing.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private TapTapAd tapTapAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings again, for a process restarted straight into this screen.
        PublicDef.init(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        // A plain client keeps link navigation inside this WebView rather than handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // WebView content ignores its own padding, so the notch offsets (dp) inset it by margins.
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // For example, 24 dp at density 2.75 gives 66 px; the fraction is cut off by the int cast.
        params.leftMargin = (int) (PublicDef.viewOffsetLeft * density);
        params.rightMargin = (int) (PublicDef.viewOffsetRight * density);
        setContentView(webView, params);

        // The helpers exist before the interface is added, and the interface is added before
        // loadUrl, so the page's first scripts can already use the bridge.
        tapTapAd = new TapTapAd(this);
        WXShare.init(this);
        webView.addJavascriptInterface(new NativeBridge(), "NativeBridge");

        String url = "file://" + PublicDef.getLocalPreloadGamePath() + "index.html";
        Uri data = getIntent().getData();
        // For example, a data URI with query "room=5&from=share" loads
        // index.html?room=5&from=share. The encoded form keeps any escapes intact.
        if (data != null && data.getEncodedQuery() != null) {
            url += "?" + data.getEncodedQuery();
        }
        webView.loadUrl(url);
    }

    /**
     * Runs fn(p1, p2, ...) in the page, each parameter JSON-encoded. Any thread.
     */
    public void callJs(String fn, JSONArray params) {
        // A null params array becomes "[]", which gives a call with no arguments.
        String args = params == null ? "[]" : params.toString();
        // Strips the brackets of the JSON array: ["a",1] becomes fn("a",1). JSON quoting makes
        // each string a valid JavaScript literal.
        final String script = fn + "(" + args.substring(1, args.length() - 1) + ")";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webView is null after onDestroy, so calls that arrive late are dropped.
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is detached before destroy, so the page can no longer reach it.
            webView.removeJavascriptInterface("NativeBridge");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * The calls the game makes. They arrive on the WebView's bridge thread.
     */
    public class NativeBridge {

        @JavascriptInterface
        public void showRewardedVideo(final String placementId) {
            // The ad is shown on the UI thread. The share calls below are forwarded directly on
            // the bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tapTapAd.showAdVideo(placementId);
                }
            });
        }

        @JavascriptInterface
        public boolean isWXAppInstalled() {
            // The boolean goes back to the page as the result of the JavaScript call.
            return WXShare.isWXAppInstalled();
        }

        @JavascriptInterface
        public void shareText(final String text) {
            WXShare.shareText(text);
        }

        @JavascriptInterface
        public void shareMusic(final String openid) {
            WXShare.shareMusic(openid);
        }

        @JavascriptInterface
        public void shareVideo(final String openid) {
            WXShare.shareVideo(openid);
        }

        /**
         * scene is passed unchanged; its meaning is defined by WXShare.
         */
        @JavascriptInterface
        public void shareWebUrl(String openid, String title, String description, String linkUrl, String base64Thumb, int scene) {
            WXShare.shareWebUrl(openid, title, description, linkUrl, base64Thumb, scene);
        }

        @JavascriptInterface
        public void shareImg(String openid, String title, String description, String base64Thumb, String base64Img, int scene) {
            WXShare.shareImg(openid, title, description, base64Thumb, base64Img, scene);
        }

        @JavascriptInterface
        public void shareMiniGame() {
            WXShare.shareMiniGame();
        }
    }
}
