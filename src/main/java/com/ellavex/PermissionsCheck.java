/*
 * Runs the runtime permission flow for one activity. CheckPermissions collects the permissions not
 * yet granted and either completes at once or asks for them. The activity must forward its
 * onRequestPermissionsResult here, which completes on a full grant or shows a blocking dialog.
 * That dialog either sends the user to the settings page, leaving a flag for a re-check, or
 * finishes the activity.
 */
package com.ellavex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Asks for the dangerous permissions the manifest declares. All granted -> onComplete(); any
 * denied -> a dialog that opens the app's settings page or quits.
 */
public class PermissionsCheck {
    /**
     * Tags this class's request so results from other requests are ignored in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 10001;

    private final Activity activity;
    private final OnPermissionOkCallback callback;
    /**
     * Kept so a second denial does not stack another dialog while one is showing.
     */
    private AlertDialog deniedDialog;
    /** Set when the user is sent to the settings page; the activity re-checks on resume. */
    public boolean isJumpPermissionSetView = false;

    public PermissionsCheck(Activity activity, OnPermissionOkCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * May be called from any thread; the check runs on the UI thread.
     */
    public void CheckPermissions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> missing = new ArrayList<String>();
                for (String permission : neededPermissions()) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // Nothing missing calls onComplete at once, with no system prompt.
                if (missing.isEmpty()) {
                    callback.onComplete();
                } else {
                    // Only the missing permissions are asked for, so already granted ones are not
                    // prompted again.
                    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Android 13 and later never grant WRITE_EXTERNAL_STORAGE to apps targeting them, so it is
     * asked for only below that.
     */
    private static String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_PHONE_STATE};
        }
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of the activity's other requests pass through untouched.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result means the request was interrupted; it counts as denied.
        boolean allGranted = grantResults.length > 0;
        // One denial among several fails the whole request: for example, [GRANTED, DENIED] shows
        // the dialog.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            callback.onComplete();
        } else {
            showDeniedDialog();
        }
    }

    private void showDeniedDialog() {
        // A dialog that is still showing is kept as it is, not replaced.
        if (deniedDialog != null && deniedDialog.isShowing()) {
            return;
        }
        boolean zh = PublicDef.isZh();
        // Not cancelable, so back cannot dismiss it; the user has to pick one of the buttons.
        deniedDialog = new AlertDialog.Builder(activity)
                .setTitle(zh ? "需要权限" : "Permission required")
                .setMessage(zh ? "游戏需要电话和存储权限才能运行，请在设置中开启。"
                        : "The game needs the phone and storage permissions. Please allow them in Settings.")
                .setPositiveButton(zh ? "去设置" : "Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving for settings; nothing in this class clears it, so the
                        // activity resets it after its re-check.
                        isJumpPermissionSetView = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("PermissionsCheck", "打开设置失败", e);
                        }
                    }
                })
                .setNegativeButton(zh ? "退出" : "Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes only this activity.
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .create();
        deniedDialog.show();
    }

    public interface OnPermissionOkCallback {
        void onComplete();
    }
}
