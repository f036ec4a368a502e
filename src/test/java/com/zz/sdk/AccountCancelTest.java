/*
 * Drives the account-cancellation dialogs end to end against the test server from SdkTestBase.
 * Each test creates accounts and sub-accounts on the server and logs in through RequestManager,
 * sometimes changing server state directly by request. It then opens a dialog with
 * DialogLauncher.show and clicks and types by view id, waiting on toasts, errors, lists and the
 * next dialog. The helpers await and show turn asynchronous callbacks and dialog launches into
 * waits. The helpers row and texts read list rows back as joined text, so checks compare plain
 * strings.
 */
package com.zz.sdk;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zz.sdk.dialog.AccountCenterDialog;
import com.zz.sdk.dialog.BaseViewDialog;
import com.zz.sdk.dialog.CustomNoticeDialog;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.LoginHistoryDialog;
import com.zz.sdk.dialog.LogoutRetDialog;
import com.zz.sdk.dialog.SecurityVerifyDialog;
import com.zz.sdk.dialog.SelectSubAccountDialog;
import com.zz.sdk.dialog.SwitchSubAccountDialog;
import com.zz.sdk.dialog.UnLogoutNoticeDialog;
import com.zz.sdk.dialog.UnLogoutRetDialog;
import com.zz.sdk.dialog.UnLogoutSubAccountDialog;
import com.zz.sdk.dialog.UnrealAccountLoginDialog;
import com.zz.sdk.dialog.DialogLauncher.LaunchParams;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.entity.result.LoginResult2;
import com.zz.sdk.entity.result.SubAccountListResult;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.model.SubAccount;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.SessionManager;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.zz.sdk.R.id.*;
import static org.junit.Assert.*;

/**
 * Security verify, logout, withdraw, revoke and sub-account switch jobs from DialogLauncher.show
 * on the started app, against the stand-in server.
 */
public class AccountCancelTest extends SdkTestBase {
    /**
     * One shared instance; every request goes through it with the activity from the base class.
     */
    private static final RequestManager RM = RequestManager.getInstance();

    @Test
    public void securityVerifyByPhoneHandsTheTokenToTheLogoutList() {
        server.addAccount("verify01", "pass123", "13900000001");
        server.addSubAccount("verify01", "v1", "青龙");
        login("verify01");
        SecurityVerifyDialog verify = show(SecurityVerifyDialog.class, DialogLauncher.newParams());
        // The phone is shown with its middle four digits masked: "13900000001" keeps "139" and
        // "0001".
        assertEquals("139****0001", text(verify, phone_number_et));
        // Pressing next before any code is requested checks the empty-field toast first.
        click(verify, verify_btn_next);
        waitForToast("请输入验证码");
        click(verify, get_verification_code_btn);
        waitFor("countdown", () -> text(verify, get_verification_code_btn).endsWith("秒后重新发送"));
        assertFalse(verify.findViewById(get_verification_code_btn).isEnabled());
        String code = server.lastCode("13900000001");
        // The wrong code is chosen to differ from the sent one: "111111" if the server sent
        // "000000", otherwise "000000".
        type(verify, verification_code_et, code.equals("000000") ? "111111" : "000000");
        click(verify, verify_btn_next);
        assertEquals("验证码错误", waitForError());
        type(verify, verification_code_et, code);
        click(verify, verify_btn_next);
        SelectSubAccountDialog select = waitForDialog(SelectSubAccountDialog.class);
        // The row appears only if the list request succeeds with the token that verification
        // produced.
        waitFor("list by the temp token", () -> row(select, sub_account_list_layout, "青龙") != null);
    }

    @Test
    public void withoutPhoneVerifyByPasswordAndListsReloadOnReturn() {
        server.addAccount("verify02", "pass123", null);
        login("verify02");
        SecurityVerifyDialog verify = show(SecurityVerifyDialog.class, DialogLauncher.newParams());
        // With no phone on the account, the method choice and the phone layout stay hidden and
        // only the password form shows.
        assertFalse(shown(verify, security_verify_rg) || shown(verify, phone_number_verify_layout));
        assertTrue(shown(verify, account_pwd_verify_layout));
        click(verify, verify_btn_next);
        waitForToast("请输入密码");
        type(verify, pwd_et, "wrong123");
        click(verify, verify_btn_next);
        assertEquals("账号或密码错误", waitForError());
        type(verify, pwd_et, "pass123");
        click(verify, verify_btn_next);
        SelectSubAccountDialog select = waitForDialog(SelectSubAccountDialog.class);
        waitForList(select, "当前无小号可注销");
        assertFalse(select.findViewById(confirm_btn).isEnabled());

        // Added after the empty list has loaded, so the row can show up only if returning from the
        // revoke list reloads it.
        server.addSubAccount("verify02", "v2", "白虎");
        click(select, zzsdk_right_btn);
        UnLogoutSubAccountDialog unLogout = waitForDialog(UnLogoutSubAccountDialog.class);
        waitFor("empty list", () -> "当前无小号可撤销".equals(texts(unLogout.findViewById(sub_account_list_layout))));
        assertFalse(unLogout.findViewById(next_btn).isEnabled());
        click(unLogout, zzsdk_back);
        // The new sub-account now showing, and confirm becoming enabled, prove the list was
        // reloaded on return.
        waitForList(select, "白虎");
        assertTrue(select.findViewById(confirm_btn).isEnabled());
    }

    @Test
    public void logoutOfTheChosenSubAccountIsApplied() {
        server.addAccount("cancel01", "pass123", null);
        server.addSubAccount("cancel01", "c1", "朱雀");
        server.addSubAccount("cancel01", "c2", "玄武");
        // The login token is passed to the dialogs as KEY_TEMP_ACCESS_TOKEN by the token helper.
        String token = login("cancel01").token;
        SelectSubAccountDialog select = show(SelectSubAccountDialog.class, token(token));
        waitFor("list", () -> row(select, sub_account_list_layout, "玄武") != null);
        click(select, confirm_btn);
        waitForToast("请选择一个小号进行操作");
        row(select, sub_account_list_layout, "玄武").performClick();
        click(select, confirm_btn);
        LogoutRetDialog ret = throughNotice("申请注销小号须知", LogoutRetDialog.class);
        // Only the chosen sub-account is in status "1"; c1 is untouched, so the result is exactly
        // "c2".
        assertEquals("c2", subs(token, "1"));
        click(ret, confirm_btn);
        assertFalse(select.isShowing() || ret.isShowing());
    }

    @Test
    public void aScreenLoginDuringAPassCardLogoutOpensTheNoticeThatRevokesIt() throws Exception {
        server.addAccount("cancel02", "pass123", null);
        SelectSubAccountDialog select = show(SelectSubAccountDialog.class, token(login("cancel02").token));
        waitForList(select, "当前无小号可注销");
        click(select, logout_pass_card_btn);
        LogoutRetDialog ret = throughNotice("申请注销通行证须知", LogoutRetDialog.class);
        click(ret, confirm_btn);

        UnLogoutNoticeDialog notice = screenLogin("cancel02");
        // The notice shown on a later login carries the same application time as the result dialog
        // did, compared to the second through time().
        assertEquals(time(ret, execute_time_txt), time(notice, execute_time_txt));
        click(notice, switch_account_btn);
        assertEquals("cancel02", text(waitForDialog(LoginHistoryDialog.class), account_txt));
        // Switching account logs out and clears the stored token, besides opening the history list
        // with this account.
        assertFalse(notice.isShowing() || SessionManager.getInstance().isLoggedIn());
        assertNull(AccountInfoHelper.getInstance(activity).getToken());

        // A second screen login gets the notice again; pressing next there leads to the account
        // center, and a fresh login then reports cancelApplyTime -1.
        click(screenLogin("cancel02"), next_btn);
        assertEquals("cancel02", text(waitForDialog(AccountCenterDialog.class), account_txt));
        assertEquals(-1, login("cancel02").cancelApplyTime);
    }

    @Test
    public void withdrawingALogoutReloadsTheListAndClosesEverything() {
        server.addAccount("cancel04", "pass123", null);
        server.addSubAccount("cancel04", "w1", "麒麟");
        server.addSubAccount("cancel04", "w2", "凤凰");
        String token = login("cancel04").token;
        // Status "0" applies for logout; both rows are pending before the revoke list opens, so
        // both are listed there.
        await(l -> RM.logoutSubAccount(activity, token, "0", "w1", l));
        await(l -> RM.logoutSubAccount(activity, token, "0", "w2", l));
        UnLogoutSubAccountDialog list = show(UnLogoutSubAccountDialog.class, token(token));
        waitFor("list", () -> row(list, sub_account_list_layout, "麒麟") != null);
        // Each pending row shows its application-time label after its name, joined by texts with
        // "|".
        assertTrue(texts(row(list, sub_account_list_layout, "凤凰")).contains("|申请时间："));
        click(list, next_btn);
        waitForToast("请选择一个小号进行操作");
        row(list, sub_account_list_layout, "凤凰").performClick();
        click(list, next_btn);
        CustomNoticeDialog notice = waitForDialog(CustomNoticeDialog.class);
        assertFalse(shown(notice, consider_btn));

        // w1 is withdrawn while the notice is open, so the reload after going back must drop its
        // row.
        await(l -> RM.logoutSubAccount(activity, token, "1", "w1", l));
        click(notice, zzsdk_back);
        waitFor("reloaded list", () -> row(list, sub_account_list_layout, "凤凰") != null);
        assertNull(row(list, sub_account_list_layout, "麒麟"));
        row(list, sub_account_list_layout, "凤凰").performClick();
        click(list, next_btn);
        UnLogoutRetDialog ret = throughNotice("撤销须知", UnLogoutRetDialog.class);
        // Joining an empty stream gives "", so nothing is left in status "1" once w2 is revoked.
        assertEquals("", subs(token, "1"));
        click(ret, confirm_btn);
        assertFalse(list.isShowing() || ret.isShowing());
    }

    @Test
    public void switchSubAccountStartsFromTheLastOneAndEndsAtTheHistory() {
        server.addAccount("switch01", "pass123", null);
        server.addSubAccount("switch01", "k1", "甲");
        server.addSubAccount("switch01", "k2", "乙");
        String token = login("switch01").token;
        // Switching to k2 and then logging in again makes k2 the last used sub-account in
        // currentUser.
        await(l -> RM.switchSubAccount(activity, token, "k2", l));
        login("switch01");
        SwitchSubAccountDialog dialog = show(SwitchSubAccountDialog.class,
                DialogLauncher.newParams().put("sdk_user", AccountInfoHelper.getInstance(activity).currentUser));
        waitFor("list", () -> row(dialog, sub_account_list, "甲") != null);
        ViewGroup first = row(dialog, sub_account_list, "甲"), last = row(dialog, sub_account_list, "乙");
        // Child 2 is shown only on the last-used row. Child 3 follows the choice: visible on the
        // preselected last row, invisible on the others, and hidden on the last row once the first
        // row is clicked.
        assertEquals(View.VISIBLE, last.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, last.getChildAt(3).getVisibility());
        assertEquals(View.GONE, first.getChildAt(2).getVisibility());
        assertEquals(View.INVISIBLE, first.getChildAt(3).getVisibility());
        first.performClick();
        assertEquals(View.INVISIBLE, last.getChildAt(3).getVisibility());
        click(dialog, confirm_btn);
        assertEquals("switch01", text(waitForDialog(LoginHistoryDialog.class), account_txt));
        assertFalse(dialog.isShowing());
        // A fresh login reporting k1 shows that the confirmed switch reached the server.
        assertEquals("k1", login("switch01").subUid);
    }

    @Test
    public void failedRequestsAndMissingChoicesStopWithAMessage() {
        server.addAccount("fail01", "pass123", null);
        server.addSubAccount("fail01", "f1", "貔貅");
        String token = login("fail01").token;
        await(l -> RM.logoutSubAccount(activity, token, "0", "f1", l));
        // Notice type 0 without a sub_uid stops with a toast; with f1, which is already pending,
        // the result dialog shows a message in place of times.
        LaunchParams<String, Object> params = token(token).put("KEY_NOTICE_TYPE", 0);
        click(show(CustomNoticeDialog.class, params), sure_logout_btn);
        waitForToast("没有小号信息，无法操作");
        click(show(CustomNoticeDialog.class, params.put("sub_uid", "f1")), sure_logout_btn);
        LogoutRetDialog ret = waitForDialog(LogoutRetDialog.class);
        assertEquals("该子账号已在注销中", text(ret, apply_time_txt));
        assertFalse(shown(ret, execute_time_txt));

        // Status "1" withdraws f1's logout, so the type 2 notice below fails with an error.
        await(l -> RM.logoutSubAccount(activity, token, "1", "f1", l));
        click(show(CustomNoticeDialog.class, params.put("KEY_NOTICE_TYPE", 2)), sure_logout_btn);
        assertEquals("该子账号未在注销中", waitForError());

        SwitchSubAccountDialog dialog = show(SwitchSubAccountDialog.class, DialogLauncher.newParams());
        waitFor("list", () -> row(dialog, sub_account_list, "貔貅") != null);
        click(dialog, confirm_btn);
        waitForToast("请选择一个小号进行操作");
        click(dialog, exit_pass_card_btn);
        waitForDialog(LoginHistoryDialog.class);
        // An unknown token makes the list request fail with the expired-login toast.
        show(UnLogoutSubAccountDialog.class, token("stale"));
        waitForToast("登录已失效，请重新登录");
    }

    private LoginResult2 login(String account) {
        // Every account in these tests is created with "pass123", so that password is fixed here.
        BaseResult result = await(l -> RM.accountLogin(activity, AccountInfoHelper.getInstance(activity), account, "pass123", l));
        // The server's error text is the assert message, so a failed login shows why.
        assertTrue(result.mErrorDesc, result.isSuccess());
        return (LoginResult2) result;
    }

    /** Logs in on the account screen as an account under cancellation: the notice shows instead. */
    private UnLogoutNoticeDialog screenLogin(String account) {
        UnrealAccountLoginDialog screen = show(UnrealAccountLoginDialog.class, DialogLauncher.newParams());
        type(screen, edit_zzsdk_account, account);
        type(screen, edit_zzsdk_pwd, "pass123");
        click(screen, btn_login);
        UnLogoutNoticeDialog notice = waitForDialog(UnLogoutNoticeDialog.class);
        assertFalse(screen.isShowing() || SessionManager.getInstance().isLoggedIn());
        return notice;
    }

    private static BaseResult await(Consumer<ResultListener> request) {
        AtomicReference<BaseResult> result = new AtomicReference<>();
        // The listener is a method reference that stores the result; the AtomicReference makes a
        // result set on another thread visible to the polling below.
        request.accept(result::set);
        waitFor("request", () -> result.get() != null);
        return result.get();
    }

    /** The uids of the account's sub-accounts in that status ("1": being cancelled). */
    private String subs(String token, String status) {
        BaseResult list = await(l -> RM.getSubAccountList(activity, token, status, l));
        // The cast assumes a successful list result; uids are joined by commas, as in "c1,c2".
        return ((SubAccountListResult) list).getSubAccounts().stream().map(SubAccount::getUid).collect(Collectors.joining(","));
    }

    private <T extends BaseViewDialog> T show(Class<T> cls, LaunchParams<String, Object> params) {
        DialogLauncher.show(activity, cls, params);
        // Waits until a dialog of the requested class is showing and returns that instance.
        return waitForDialog(cls);
    }

    private static LaunchParams<String, Object> token(String token) {
        return DialogLauncher.newParams().put("KEY_TEMP_ACCESS_TOKEN", token);
    }

    /** Waits out the 5-second countdown of the notice on top and submits it. */
    private static <T extends Dialog> T throughNotice(String title, Class<T> next) {
        CustomNoticeDialog notice = waitForDialog(CustomNoticeDialog.class);
        assertEquals(title, text(notice, zzsdk_title));
        View sure = notice.findViewById(sure_logout_btn);
        assertFalse(sure.isEnabled());
        // The button stays disabled while the countdown runs, so the wait ends once it is enabled.
        waitFor("countdown", sure::isEnabled);
        assertEquals("我知道了", text(notice, sure_logout_btn));
        click(notice, sure_logout_btn);
        return waitForDialog(next);
    }

    /** Waits for the logout list's check and list to come back showing these texts. */
    private static void waitForList(SelectSubAccountDialog select, String texts) {
        // Both conditions are needed: the enabled pass-card button marks the finished check, and
        // the text match marks the loaded list.
        waitFor("list " + texts, () -> select.findViewById(logout_pass_card_btn).isEnabled()
                && texts.equals(texts(select.findViewById(sub_account_list_layout))));
    }

    /** The time in a "申请时间：..." label. */
    private static long time(Dialog dialog, int id) throws Exception {
        // substring(5) drops the five-character label prefix before parsing; the pattern has two
        // spaces before the hour. A mismatch throws ParseException, hence throws Exception.
        return new SimpleDateFormat("yyyy年MM月dd日  HH时mm分ss秒", Locale.CHINA).parse(text(dialog, id).substring(5)).getTime();
    }

    /** The list's row (child of the list layout) that shows name. */
    private static ViewGroup row(Dialog dialog, int listId, String name) {
        ViewGroup list = dialog.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by contains on the joined text, so the first row whose text includes name is
            // returned; the cast assumes rows are ViewGroups.
            if (texts(list.getChildAt(i)).contains(name)) {
                return (ViewGroup) list.getChildAt(i);
            }
        }
        // Null when no row matches, which the waits poll on and assertNull checks.
        return null;
    }

    /** The texts shown under view, joined by '|'. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // Buttons extend TextView, so their labels are read here too.
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // Views that are neither TextView nor ViewGroup skip the loop and give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            // The separator goes only between non-empty parts: children "a", "" and "b" give
            // "a|b".
            sb.append(sb.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return sb.toString();
    }
}
