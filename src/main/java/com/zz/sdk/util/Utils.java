/*
 * Sets the SDK up and serves shared helpers to the other classes. init must run first: it keeps
 * the application context, makes lifecycle callbacks track the top activity, and fills the single
 * GlobalConfig from the bundled JSON asset. It then copies the channel type and notices into
 * Constants. Later code reads that config through getSdkConfig to build request form fields and
 * server URLs, and reaches the main thread through runOnUiThread, which toasts and dialog launches
 * go through.
 */
package com.zz.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zz.sdk.entity.result.GlobalConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's set-up and shared helpers: settings, top activity, UI thread, toasts and formats.
 */
public class Utils {
    private static final String TAG = "zz_sdk";
    /**
     * Application context, null until init, so toasts and anything else that reads it need init to
     * have run.
     */
    private static Context context;
    /**
     * Last activity created or resumed; pausing or stopping leaves it set, and only destroying
     * that same activity clears it.
     */
    private static Activity topActivity;
    private static final GlobalConfig config = new GlobalConfig();

    /**
     * Sets the SDK up once: keeps the application context, tracks the resumed activity and reads
     * assets/zzsdk_config.json.
     */
    public static void init(Context ctx) {
        // The application context outlives every activity, and the cast to Application below needs
        // it to register the callbacks.
        context = ctx.getApplicationContext();
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity is still the tracked one: if A is
                // resumed, then B is created and resumed, destroying A leaves B tracked.
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
        try (InputStream in = context.getAssets().open("zzsdk_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered whole and decoded once as UTF-8, so a multi-byte character split
            // across two 4096-byte reads still decodes correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            config.parse(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | org.json.JSONException e) {
            // A missing or malformed asset is only logged, and init still goes on to copy the
            // channel type and notices from config.
            Log.e(TAG, "zzsdk_config.json: " + e);
        }
        Constants.channelType = config.getChannelType();
        Constants.notices = config.getNoticeConfig();
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static GlobalConfig getSdkConfig() {
        return config;
    }

    public static String getConfig(String tag, String key, String def) {
        return config.getConfig(tag, key, def);
    }

    public static String getProductId(Context ctx) {
        return config.getProductId();
    }

    public static void runOnUiThread(Runnable task) {
        // A fresh handler on the main looper posts the task, so even a call made on the main
        // thread runs it later, not inline.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static boolean isPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(final String msg) {
        // The application context lets a toast show with no activity on screen, and the post makes
        // the call work from any thread.
        runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * True (and the message shown) when the field holds anything but letters, digits, '_' or '@'.
     */
    public static boolean checkSpecialChar(EditText edit, String msg) {
        // The trimmed text must match letters, digits, '_', '@' and '.', so empty input passes;
        // true means the input was rejected.
        if (!edit.getText().toString().trim().matches("[A-Za-z0-9_@.]*")) {
            showToast(msg);
            return true;
        }
        return false;
    }

    /** 13812345678 -> 138****5678. */
    public static String maskPhone(String phone) {
        // Seven characters is the shortest that gets masked: 1234567 becomes 123****4567, which
        // still shows every digit.
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** player01 -> pl****01. */
    public static String maskAccount(String account) {
        if (account == null || account.length() < 3) {
            return account;
        }
        // Lengths 3 to 5 keep one character at each end (abc becomes a****c); 6 and above keep
        // two.
        int keep = Math.min(2, account.length() / 3);
        return account.substring(0, keep) + "****" + account.substring(account.length() - keep);
    }

    public static GradientDrawable createRoundDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static String formatTime(String pattern, long millis) {
        // A new formatter per call means no SimpleDateFormat is shared across threads; the locale
        // is fixed and the device time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Whole years from the birth date in an 18-character ID card (characters 7 to 14) to today.
     */
    public static int getAgeByIdCard(String idCard) {
        // Characters 7 to 10 give the year, and 11 to 14 give month and day as one number, such as
        // 615 for month 6 day 15; a shorter or non-numeric string throws.
        int year = Integer.parseInt(idCard.substring(6, 10));
        int monthDay = Integer.parseInt(idCard.substring(10, 14));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        // Today is encoded the same way, with Calendar's zero-based month raised by one; if today
        // gives 614 and monthDay is 615, the birthday is still ahead, so one year comes off.
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthDay) {
            age--;
        }
        return age;
    }

    public static void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may be the application one, which can start an activity only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
