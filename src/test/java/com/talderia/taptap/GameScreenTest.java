/*
 * Robolectric tests of the game screen. Each test builds MainActivity with nonzero view offsets,
 * finds its WebView as the first child of the content view, and takes the object registered as the
 * NativeBridge JavaScript interface. Calls go straight to that bridge, as the page would make
 * them. Their effects are then read from the shadows: the last evaluated JavaScript for rewarded
 * videos, and the intents started towards WeChat for shares.
 */
package com.talderia.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ellavex.PublicDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/** The game screen and the calls its page makes through the NativeBridge. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private MainActivity game;
    private WebView webView;
    private MainActivity.NativeBridge bridge;

    @Before
    public void startGame() {
        // The offsets are static and set before setup, so the activity reads them while laying out
        // the page; resetOffsets puts them back to 0 for later tests.
        PublicDef.viewOffsetLeft = 10;
        PublicDef.viewOffsetRight = 20;
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @After
    public void resetOffsets() {
        PublicDef.viewOffsetLeft = PublicDef.viewOffsetRight = 0;
    }

    @Test
    public void pageIsInsetAndHearsRewardedVideoResults() {
        float density = game.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // Offsets are in dp and the margin is cut to whole pixels: at density 1.5 they would give
        // 15 and 30.
        assertEquals((int) (10 * density), params.leftMargin);
        assertEquals((int) (20 * density), params.rightMargin);

        bridge.showRewardedVideo("reward_1");
        // Idling the main looper runs work the bridge queued there before the evaluated script is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("NativeCordovaUtils.showRewardedVideoRet(true,\"\")", shadowOf(webView).getLastEvaluatedJavascript());
        // An empty id reports false with some message, of which only the prefix is checked.
        bridge.showRewardedVideo("");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("NativeCordovaUtils.showRewardedVideoRet(false,"));
    }

    /** Base64 PNG of random pixels (hard to compress). */
    private static String png(int width, int height) {
        // Seeding with the width makes each size give the same pixels on every run; full alpha
        // with random 24-bit colour leaves PNG little to compress.
        Random random = new Random(width);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The request the OpenSDK sent on towards WeChat, as the message object's type. */
    private static Bundle sent(String type) {
        // Each call removes the next started intent, so shares have to be checked in the order
        // they were made.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        Bundle extras = intent.getExtras();
        assertTrue(extras.getString("_wxobject_identifier_").endsWith(type));
        return extras;
    }

    @Test
    public void sharesAreBuiltAndHandedToTheWeChatSdk() {
        // The bridge reports WeChat as absent here, which decides how the mini game is sent at the
        // end.
        assertFalse(bridge.isWXAppInstalled());
        bridge.shareText("hello");
        Bundle text = sent("WXTextObject");
        assertEquals("hello", text.getString("_wxtextobject_text"));
        assertEquals("weixin://sendreq?appid=wx0000000000000000", text.getString("_mmessage_content"));
        bridge.shareMusic("open1");
        sent("WXMusicObject");
        bridge.shareVideo("open2");
        assertEquals("open2", sent("WXVideoObject").getString("_wxapi_sendmessagetowx_req_use_open_id"));

        // The 300 by 300 image is about 270,000 bytes of colour that hardly compresses, so the
        // thumbnail handed on has to come out far smaller to meet the 32,768-byte bound checked
        // below.
        bridge.shareWebUrl("open3", "Title", "Desc", "http://127.0.0.1:18080/game/", png(300, 300), 1);
        Bundle web = sent("WXWebpageObject");
        assertEquals(1, web.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("http://127.0.0.1:18080/game/", web.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("Title", web.getString("_wxobject_title"));
        assertTrue(web.getByteArray("_wxobject_thumbdata").length <= 32768);

        bridge.shareImg("open4", "Pic", "Desc", png(40, 40), png(200, 100), 1);
        Bundle img = sent("WXImageObject");
        assertEquals(1, img.getInt("_wxapi_sendmessagetowx_req_scene"));
        byte[] thumb = img.getByteArray("_wxobject_thumbdata");
        Bitmap thumbBmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The thumbnail decodes to 150 by 150 although neither input image has that size.
        assertEquals(150, thumbBmp.getWidth());
        assertEquals(150, thumbBmp.getHeight());
        assertTrue(img.getByteArray("_wximageobject_imageData").length > 0);

        // Without WeChat installed the OpenSDK sends the mini game as a web page that carries it.
        bridge.shareMiniGame();
        Bundle mini = sent("WXWebpageObject");
        assertEquals("gh_d43f693ca31f", mini.getString("_wxminiprogram_username"));
        assertEquals("小程序消息Title", mini.getString("_wxobject_title"));
    }
}
