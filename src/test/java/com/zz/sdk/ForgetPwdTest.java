/*
 * Drives the forget-password dialog and the pages it leads to on a freshly started activity.
 * StandInServer holds the accounts, issues the SMS codes that lastCode reads back, and records the
 * event keys the SDK reports. Each test opens a dialog through DialogLauncher, fills and clicks
 * views with the SdkTestBase helpers, then waits for the toast, error box or next dialog that
 * shows the outcome. The switch test changes the shared settings parsed by Utils.getSdkConfig(),
 * then restores them in a finally block so later tests see the shipped values.
 */
package com.zz.sdk;

import android.content.Intent;
import android.webkit.WebView;

import com.zz.sdk.dialog.AccountCenterTipsDialog;
import com.zz.sdk.dialog.AccountProblemWebviewDialog;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.ForgetPwdDialog;
import com.zz.sdk.dialog.PeopleAppealDialog;
import com.zz.sdk.dialog.PhoneForgetPwdDialog;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forget-password jobs from DialogLauncher.show(activity, ForgetPwdDialog.class, ...) on the
 * started app, against the stand-in server.
 */
public class ForgetPwdTest extends SdkTestBase {

    private ForgetPwdDialog openForgetPwd() {
        DialogLauncher.show(activity, ForgetPwdDialog.class, DialogLauncher.newParams());
        // Returns only once this dialog is the latest one showing, so callers can click its views
        // at once.
        return waitForDialog(ForgetPwdDialog.class);
    }

    @Test
    public void phoneEntryResetsThePasswordAndTheNewOneLogsIn() {
        // The phone number must match the one typed below, since the server keys the issued code
        // by that number and lastCode reads it back.
        server.addAccount("forget01", "oldpass1", "13900000011");
        ForgetPwdDialog forget = openForgetPwd();
        click(forget, R.id.phone_verification_layout);
        PhoneForgetPwdDialog phone = waitForDialog(PhoneForgetPwdDialog.class);
        type(phone, R.id.phone_number_et, "13900000011");
        click(phone, R.id.get_verification_code_btn);
        // Waiting for the sent-code toast makes sure the server has issued the code before
        // lastCode reads it.
        waitForToast("验证码已发送");
        type(phone, R.id.verification_code_et, server.lastCode("13900000011"));
        type(phone, R.id.pwd_et, "newpass2");
        click(phone, R.id.confirm_btn);
        waitForToast("密码重置成功");
        // Both conditions matter: the reset dialog must close while the forget-password dialog
        // stays open underneath it.
        waitFor("reset dialog closed", () -> !phone.isShowing() && forget.isShowing());
        waitFor("sms event", () -> server.events().contains("Forget_platform/forget_platform_sms/1"));

        AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
        // The callback is ignored; success shows as the helper's account turning into forget01,
        // which the wait below checks.
        RequestManager.getInstance().accountLogin(activity, helper, "forget01", "newpass2", r -> { });
        waitFor("login with the new password", () -> "forget01".equals(helper.getAccount()));
    }

    @Test
    public void phoneResetShowsEachChecksMessage() {
        server.addAccount("forget02", "oldpass1", "13900000012");
        // Opens the phone reset dialog directly, skipping the forget-password menu.
        DialogLauncher.show(activity, PhoneForgetPwdDialog.class, DialogLauncher.newParams());
        PhoneForgetPwdDialog phone = waitForDialog(PhoneForgetPwdDialog.class);
        type(phone, R.id.phone_number_et, "13900000012");
        type(phone, R.id.pwd_et, "newpass2");
        // No code has been requested or typed, so the empty-code check fails first and nothing is
        // sent.
        click(phone, R.id.confirm_btn);
        waitForToast("验证码不能为空");

        click(phone, R.id.get_verification_code_btn);
        waitForToast("验证码已发送");
        String code = server.lastCode("13900000012");
        // Picks a code that differs from the issued one: an issued 000000 gets 111111, and any
        // other gets 000000, so the server must refuse it.
        type(phone, R.id.verification_code_et, code.equals("000000") ? "111111" : "000000");
        type(phone, R.id.pwd_et, "newpass2");
        click(phone, R.id.confirm_btn);
        // The wrong code comes back as an error box, not a toast, and the dialog stays open for
        // another try.
        assertEquals("验证码错误", waitForError());
        assertTrue(phone.isShowing());
    }

    @Test
    public void otherEntriesOpenTheirPages() {
        ForgetPwdDialog forget = openForgetPwd();
        click(forget, R.id.account_problem_layout);
        AccountProblemWebviewDialog web = waitForDialog(AccountProblemWebviewDialog.class);
        // The help page URL is built on the local server address that the tests use.
        assertEquals("http://127.0.0.1:18080/sdk/help/account",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back closes the web page, and the forget-password dialog becomes the latest showing
        // dialog again.
        click(web, R.id.zzsdk_back);
        waitForDialog(ForgetPwdDialog.class);

        click(forget, R.id.recharge_problem_layout);
        // The recharge entry opens no dialog; it starts a browser activity, which Robolectric
        // records instead of launching.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example/Mobile/SelfService.html?option=6&productId=2001",
                browser.getDataString());

        click(forget, R.id.people_appeal_layout);
        PeopleAppealDialog appeal = waitForDialog(PeopleAppealDialog.class);
        assertTrue(text(appeal, R.id.realname_tip_info).startsWith("如无法通过以上方式找回账号"));
        // The customer event is already recorded once the appeal page is open, before its confirm
        // button is pressed.
        waitFor("customer event", () -> server.events().contains("Forget_platform/forget_platform_customer/1"));
        click(appeal, R.id.realname_tip_confirm);
        waitForDialog(ForgetPwdDialog.class);

        click(forget, R.id.account_center_layout);
        AccountCenterTipsDialog tips = waitForDialog(AccountCenterTipsDialog.class);
        assertTrue(text(tips, R.id.realname_tip_info).startsWith("在账号中心可以"));
    }

    @Test
    public void switchesHideEntriesAndOtherRechargeLinksOpenAsGiven() throws Exception {
        String original;
        // Reads the shipped settings from the app's assets; a Scanner with the \A delimiter
        // returns the whole stream as one token.
        try (InputStream in = activity.getAssets().open("zzsdk_config.json")) {
            original = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        try {
            JSONObject json = new JSONObject(original);
            // Sets all five entry switches in the forgetPwd section to 0; put returns the same
            // object, so the calls chain.
            json.getJSONObject("forgetPwd").put("phoneVerificationSwitch", 0).put("accountProblemSwitch", 0)
                    .put("rechargeProblemSwitch", 0).put("peopleAppealSwitch", 0).put("accountCenterSwitch", 0);
            // Parsing replaces the SDK's shared settings, so the dialog opened next reads these
            // values.
            Utils.getSdkConfig().parse(json);
            ForgetPwdDialog forget = openForgetPwd();
            assertFalse(shown(forget, R.id.phone_verification_layout));
            assertFalse(shown(forget, R.id.account_problem_layout));
            assertFalse(shown(forget, R.id.recharge_problem_layout));
            assertFalse(shown(forget, R.id.people_appeal_layout));
            // The account centre hides only when the verify centre is off too.
            assertTrue(shown(forget, R.id.account_center_layout));
            // Closes the dialog so the next open builds it again from the changed settings.
            DialogLauncher.closeAll(activity);

            // The same json object is edited further, so the first stage's zeros stay and only
            // these keys change.
            json.getJSONObject("forgetPwd").put("verifyCenterSwitch", 0).put("rechargeProblemSwitch", 1)
                    .put("rechargeProblemUrl", "https://support.example/recharge?productId=");
            Utils.getSdkConfig().parse(json);
            forget = openForgetPwd();
            assertFalse(shown(forget, R.id.account_center_layout));
            click(forget, R.id.recharge_problem_layout);
            // The configured recharge URL opens exactly as given, with nothing added after its
            // trailing parameter.
            assertEquals("https://support.example/recharge?productId=",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Re-parsing the untouched text undoes both stages even when an assertion fails,
            // because the settings outlive this test.
            Utils.getSdkConfig().parse(new JSONObject(original));
        }
    }
}
