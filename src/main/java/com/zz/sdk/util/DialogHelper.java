package com.zz.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zz.sdk.R;
import com.zz.sdk.entity.result.BaseResult;

/**
 * Shared pieces of the SDK's dialogs: the error box and the input helpers.
 */
public class DialogHelper {
    /**
     * Shows a failed request's message (a network message when there is no result).
     */
    public static void showError(Activity activity, BaseResult result, DialogInterface.OnClickListener listener) {
        String msg = result == null || result.getErrDesc() == null || result.getErrDesc().isEmpty()
                ? "网络连接失败，请检查网络后重试" : result.getErrDesc();
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)
                .setPositiveButton(activity.getString(ResourceHelper.getResId(activity, R.string.zzsdk_confirm)), listener)
                .show();
    }

    /**
     * The trimmed phone of the field, or null (and the rule's message shown) when it isn't valid.
     */
    public static String checkPhoneInput(EditText edit) {
        String phone = edit.getText().toString().trim();
        Pair<Boolean, CharSequence> check = AccountInfoHelper.checkPhone(phone);
        if (!check.first) {
            Utils.showToast(check.second.toString());
            return null;
        }
        return phone;
    }

    public static boolean isPhoneNumber(String text) {
        return AccountInfoHelper.checkPhone(text).first;
    }

    /**
     * Flips the password field between plain and hidden text; returns the new state.
     */
    public static boolean togglePassword(boolean visible, Activity activity, EditText edit, ImageView switchView) {
        boolean nowVisible = !visible;
        edit.setTransformationMethod(nowVisible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        edit.setSelection(edit.getText().length());
        switchView.setSelected(nowVisible);
        return nowVisible;
    }

    /**
     * Shows the plain-text switch while the password field has focus; returns whether it shows.
     */
    public static boolean updateSwitchIcon(boolean hasFocus, ImageView switchView) {
        switchView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        return hasFocus;
    }

    /**
     * Tourist accounts (user type 3) get the tourist logo, the others the platform's.
     */
    public static void setUserTypeIcon(ImageView icon, int userType) {
        icon.setImageResource(ResourceHelper.getResId(icon.getContext(),
                userType == 3 ? R.drawable.zzsdk_logo_tourist : R.drawable.zzsdk_logo_platform));
    }
}
