/*
 * Covers sign-in: which login methods the settings show, phone login with SMS codes, the resend,
 * captcha and voice-code path, account and password login, quick and third-party logins, and the
 * login history page. Each test opens a dialog through DialogLauncher on a fresh activity and
 * drives it with the SdkTestBase helpers. It reads results from AccountInfoHelper, from toasts and
 * error boxes, and from the codes and events that StandInServer keeps. turnOff re-parses the
 * shared SDK settings with chosen sections disabled.
 */
package com.zz.sdk;

import android.widget.GridView;

import com.zz.sdk.dialog.AccountCenterDialog;
import com.zz.sdk.dialog.CaptchaDialog;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.LoginHistoryDialog;
import com.zz.sdk.dialog.PeopleAppealDialog;
import com.zz.sdk.dialog.UnrealAccountLoginDialog;
import com.zz.sdk.dialog.UnrealInputCodeDialog;
import com.zz.sdk.dialog.UnrealLoginDialog;
import com.zz.sdk.lib.widget.SecurityCodeView;
import com.zz.sdk.model.SdkUser;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.Utils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in jobs from DialogLauncher.show on the started app, against the stand-in server.
 */
public class SignInTest extends SdkTestBase {

    private UnrealLoginDialog openLogin() {
        DialogLauncher.show(activity, UnrealLoginDialog.class, DialogLauncher.newParams());
        return waitForDialog(UnrealLoginDialog.class);
    }

    /** The SDK's settings with one section's switch changed (each test's app reads them afresh). */
    private void turnOff(String... sections) throws Exception {
        // Each call starts again from the shipped asset file, so sections disabled by an earlier
        // call come back unless they are listed again.
        try (InputStream in = activity.getAssets().open("zzsdk_config.json")) {
            JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (String section : sections) {
                // The whole section is replaced by {"enabled":"0"}, dropping any other keys it
                // had.
                settings.put(section, new JSONObject().put("enabled", "0"));
            }
            Utils.getSdkConfig().parse(settings);
        }
    }

    private void assertLoggedInAs(String account) {
        // Login ends in the account centre; the helper then holds the account, a uid and a token,
        // and the centre shows the account name.
        AccountCenterDialog center = waitForDialog(AccountCenterDialog.class);
        assertEquals(account, AccountInfoHelper.getInstance(activity).getAccount());
        assertNotNull(AccountInfoHelper.getInstance(activity).getUid());
        assertNotNull(AccountInfoHelper.getInstance(activity).getToken());
        assertEquals(account, text(center, R.id.account_txt));
    }

    @Test
    public void loginMethodsFollowTheSettings() throws Exception {
        UnrealLoginDialog login = openLogin();
        assertTrue(shown(login, R.id.layoutQQ) && shown(login, R.id.layoutWeChat) && shown(login, R.id.layoutTaptap));
        assertFalse(shown(login, R.id.layoutTourist));
        assertFalse(shown(login, R.id.fl_scroll_bar));
        assertEquals(activity.getString(R.string.zzsdk_platform_accout), text(login, R.id.platform_name));
        assertFalse(login.findViewById(R.id.btnNext).isEnabled());
        // Dismissing lets the next openLogin find a new dialog as the latest one.
        login.dismiss();

        turnOff("qq", "taptap");
        login = openLogin();
        assertFalse(shown(login, R.id.layoutQQ) || shown(login, R.id.layoutTaptap));
        login.dismiss();

        // Without phone login: the grid lists WeChat, the platform account and quick game.
        turnOff("phone", "qq", "taptap");
        GridView grid = openLogin().findViewById(R.id.gv_login_method);
        assertEquals(3, grid.getAdapter().getCount());
        turnOff("phone", "qq", "taptap", "tourist");
        // Turning off the tourist section as well leaves two grid entries.
        assertEquals(2, ((GridView) openLogin().findViewById(R.id.gv_login_method)).getAdapter().getCount());
    }

    @Test
    public void phoneLoginWithTheSentCodeOpensTheAccountCentre() {
        UnrealLoginDialog login = openLogin();
        // A number starting with 2 fails the local format check, so no code is sent.
        type(login, R.id.editTextPhone, "23800000001");
        click(login, R.id.btnNext);
        waitForToast("手机号码格式不正确");
        type(login, R.id.editTextPhone, "13800000001");
        // A valid number sends a code and opens the code entry page, whose countdown button starts
        // disabled.
        click(login, R.id.btnNext);

        UnrealInputCodeDialog codeDialog = waitForDialog(UnrealInputCodeDialog.class);
        assertTrue(text(codeDialog, R.id.phone_number).endsWith("13800000001"));
        assertFalse(codeDialog.findViewById(R.id.count_down).isEnabled());
        SecurityCodeView codeView = codeDialog.findViewById(R.id.code_view);
        String code = server.lastCode("13800000001");
        // Typing a full code into the code view submits it without a click; an issued 000000 gets
        // 111111 and any other gets 000000, so the code is always wrong.
        codeView.setText(code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", waitForError());
        assertTrue(codeDialog.isShowing());

        // The issued code logs in, and the account name is p followed by the phone number.
        codeView.setText(code);
        assertLoggedInAs("p13800000001");
        assertFalse(login.isShowing() || codeDialog.isShowing());
    }

    @Test
    public void resendVoiceCodeBehindCaptchaAndAppeal() {
        UnrealLoginDialog login = openLogin();
        type(login, R.id.editTextPhone, "13800000002");
        click(login, R.id.btnNext);
        UnrealInputCodeDialog codeDialog = waitForDialog(UnrealInputCodeDialog.class);
        String first = server.lastCode("13800000002");

        // Resend checks the phone with LOGIN_PHONE_REGC, which sends a new code.
        click(codeDialog, R.id.count_down);
        waitForToast(activity.getString(R.string.zzsdk_get_code_succeed));
        // The resend must have produced a code different from the first.
        assertNotEquals(first, server.lastCode("13800000002"));

        // From the third try a captcha guards the voice code: a wrong answer asks for nothing.
        CaptchaDialog captcha = new CaptchaDialog(activity, R.style.ZZThemeCustomDialog, codeDialog);
        captcha.show();
        waitFor("captcha", () -> text(captcha, R.id.captcha_question).endsWith("=?"));
        // The question reads a+b=?; removing =? and splitting on + gives the two numbers, so 3+5=?
        // gives 3 and 5 and an answer of 8.
        String[] numbers = text(captcha, R.id.captcha_question).replace("=?", "").split("\\+");
        int answer = Integer.parseInt(numbers[0]) + Integer.parseInt(numbers[1]);
        String question = text(captcha, R.id.captcha_question);
        // One more than the sum is always wrong.
        type(captcha, R.id.captcha_answer_et, String.valueOf(answer + 1));
        click(captcha, R.id.confirm_btn);
        waitForToast("图形验证答案错误");
        assertTrue(captcha.isShowing());
        // A wrong answer stores no captcha key, showing that no voice code was requested.
        assertEquals(null, AccountInfoHelper.getInstance(activity).getCaptchaKey());

        // A new captcha follows (its question may repeat by chance).
        long asked = System.currentTimeMillis();
        // Waits for a changed question but gives up after one second, since the new question may
        // equal the old one.
        waitFor("new captcha", () -> !text(captcha, R.id.captcha_question).equals(question)
                || System.currentTimeMillis() > asked + 1000);
        numbers = text(captcha, R.id.captcha_question).replace("=?", "").split("\\+");
        type(captcha, R.id.captcha_answer_et, String.valueOf(Integer.parseInt(numbers[0]) + Integer.parseInt(numbers[1])));
        click(captcha, R.id.confirm_btn);
        // The right answer closes the captcha and stores the captcha key.
        waitForToast(activity.getString(R.string.zzsdk_call_you_later));
        assertFalse(captcha.isShowing());
        assertNotNull(AccountInfoHelper.getInstance(activity).getCaptchaKey());

        // The question link on the code page opens the appeal page.
        click(codeDialog, R.id.question);
        waitForDialog(PeopleAppealDialog.class);
    }

    @Test
    public void accountLoginChecksTheRulesThenTheServer() {
        server.addAccount("player01", "secret99", null);
        DialogLauncher.show(activity, UnrealAccountLoginDialog.class, DialogLauncher.newParams());
        UnrealAccountLoginDialog dialog = waitForDialog(UnrealAccountLoginDialog.class);
        // Each row is account, password and expected toast, breaking one local rule each: a space,
        // a phone-number account, too short an account, or too short a password.
        String[][] refused = {
                {"play er", "secret99", activity.getString(R.string.zzsdk_account_into_special_char)},
                {"13800000003", "secret99", activity.getString(R.string.zzsdk_account_not_allow_phone_number)},
                {"pl", "secret99", "账号长度应为4-20位"},
                {"player01", "123", "密码长度应为6-20位"},
        };
        for (String[] input : refused) {
            type(dialog, R.id.edit_zzsdk_account, input[0]);
            type(dialog, R.id.edit_zzsdk_pwd, input[1]);
            click(dialog, R.id.btn_login);
            // Each refusal is a toast and needs no server.
            waitForToast(input[2]);
        }
        type(dialog, R.id.edit_zzsdk_account, "player01");
        type(dialog, R.id.edit_zzsdk_pwd, "wrong999");
        click(dialog, R.id.btn_login);
        // The server refuses the wrong password, which comes back as an error box.
        assertEquals("账号或密码错误", waitForError());

        type(dialog, R.id.edit_zzsdk_pwd, "secret99");
        click(dialog, R.id.btn_login);
        assertLoggedInAs("player01");
    }

    @Test
    public void quickAndThirdPartyLoginsEndInTheAccountCentre() throws Exception {
        // Buttons and account prefixes pair by index; each login must end in the account centre
        // with an account starting with its prefix.
        int[] buttons = {R.id.btnWeChat, R.id.llytQuickLogin};
        String[] prefixes = {"wechat_", "游客"};
        for (int i = 0; i < buttons.length; i++) {
            click(openLogin(), buttons[i]);
            assertTrue(waitForDialog(AccountCenterDialog.class) != null);
            assertTrue(AccountInfoHelper.getInstance(activity).getAccount().startsWith(prefixes[i]));
            // Closing all dialogs lets openLogin's wait find the next login page.
            DialogLauncher.closeAll(activity);
        }
        // The first button's click is reported to the server as an event.
        waitFor("click event", () -> server.events().contains("Login_main/wechat_click/1"));

        // Without phone login the grid's quick-game entry logs in the same way.
        turnOff("phone");
        GridView grid = openLogin().findViewById(R.id.gv_login_method);
        // The quick-game entry is the grid's last item; performItemClick with a null view fires
        // the grid's click listener at that position.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        assertTrue(AccountInfoHelper.getInstance(activity).getAccount() != null);
        waitForDialog(AccountCenterDialog.class);
    }

    @Test
    public void loginHistoryLogsInAgainThroughTheLoginMethods() {
        // The key_user extra supplies the account that the history page shows.
        DialogLauncher.show(activity, LoginHistoryDialog.class,
                DialogLauncher.newParams().put("key_user", new SdkUser("10000001", "player01")));
        LoginHistoryDialog history = waitForDialog(LoginHistoryDialog.class);
        assertEquals("player01", text(history, R.id.account_txt));
        // Confirm closes the history page and opens the login page to sign in again.
        click(history, R.id.confirm_btn);
        waitForDialog(UnrealLoginDialog.class);
        assertFalse(history.isShowing());
    }
}
