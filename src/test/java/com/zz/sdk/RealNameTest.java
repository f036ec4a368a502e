/*
 * Exercises the real-name flows: the pay gate reached through CheckRealNameDialog, the real-name
 * and modify forms, the voice-code captcha, the info page and the tip dialog. Tests log in a fresh
 * account through RequestManager, optionally real-naming it first with a direct ConnectionUtil
 * call. They then open a dialog with open, fill it with fill, and wait for the toast, alert or
 * next dialog. Settings are re-parsed from the shipped config file with selected keys changed.
 * After every test, restoreSettings puts back the settings, the channel type and the stored
 * captcha key, since all three live in shared state the next test would otherwise inherit.
 */
package com.zz.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.zz.sdk.dialog.*;
import com.zz.sdk.layout.pay.PayLayout;
import com.zz.sdk.listener.IFancyButtonClickListener;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.Constants;
import com.zz.sdk.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Real-name jobs from DialogLauncher.show on the started app, against the stand-in server.
 */
public class RealNameTest extends SdkTestBase {
    /**
     * Card numbers the tests treat as an adult, a second adult and a minor, as the status
     * assertions show; ADULT2 differs from ADULT, so a modification really changes the card.
     */
    private static final String ADULT = "110105199003071239", ADULT2 = "110105198501010020",
            MINOR = "110105201501010017", PHONE = "13900000005";

    @After
    public void restoreSettings() throws Exception {
        // With no pairs this re-parses the shipped file unchanged, undoing any settings call the
        // test made.
        settings();
        // Tests assign Constants.channelType directly, so it is set back to the configured value.
        Constants.channelType = Utils.getSdkConfig().getChannelType();
        AccountInfoHelper.getInstance(activity).setCaptchaKey(null); // outlives the session
    }

    /** Re-parses the shipped settings with key/value pairs changed ("notice.mode", 0, ...). */
    private static void settings(Object... pairs) throws Exception {
        // Reads the file from the source tree by a path relative to the working directory, not
        // through the app's assets.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/zzsdk_config.json")), "UTF-8"));
        // Pairs alternate key and value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            // A dotted key reaches one level down: ("notice.mode", 0) puts mode=0 into the notice
            // object, while a plain key such as payIcValidate is set at the top level. Middle
            // parts of a longer key are skipped.
            String[] path = ((String) pairs[i]).split("\\.");
            (path.length > 1 ? json.getJSONObject(path[0]) : json).put(path[path.length - 1], pairs[i + 1]);
        }
        Utils.getSdkConfig().parse(json);
    }

    /** A new account without phone, real-named with card when given, logged in through the SDK. */
    private AccountInfoHelper login(String account, String card) {
        // Every account gets the password that relogin uses and no phone, so a bound phone can
        // only come from the form.
        server.addAccount(account, "pass1234", null);
        if (card != null) {
            // Real-names the account with a blocking call before login, so the login already
            // carries the card.
            assertTrue(ConnectionUtil.getInstance(activity).realNameVerify(account, "张三", card, null, null, "").isSuccess());
        }
        return relogin(account);
    }

    private AccountInfoHelper relogin(String account) {
        AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
        // The token from before the login lets the wait tell this login apart from an earlier one
        // of the same account.
        String before = helper.getToken();
        RequestManager.getInstance().accountLogin(activity, helper, account, "pass1234", r -> { });
        // Both conditions must hold, because the account alone would already match when the same
        // account logs in again.
        waitFor("login", () -> account.equals(helper.getAccount()) && !helper.getToken().equals(before));
        return helper;
    }

    private <T extends BaseViewDialog> T open(Class<T> cls, Object... extras) {
        // Closing first makes the dialog this call opens the latest one, which waitForDialog
        // requires.
        DialogLauncher.closeAll(activity);
        DialogLauncher.LaunchParams<String, Object> params = DialogLauncher.newParams();
        for (int i = 0; i < extras.length; i += 2) {
            // Extras alternate key and value, like the settings pairs.
            params.put((String) extras[i], extras[i + 1]);
        }
        DialogLauncher.show(activity, cls, params);
        // CheckRealNameDialog is not waited for and yields null; callers wait instead for the
        // dialog or pay centre it leads to.
        return cls == CheckRealNameDialog.class ? null : waitForDialog(cls);
    }

    private static void assertUnpaidPayCentre() {
        // The pay centre is an AlertDialog, so it is found through ShadowAlertDialog.
        waitFor("pay centre", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付中心", shadowOf(box).getTitle().toString());
        assertEquals("支付结果：未支付", shadowOf(box).getMessage().toString());
        // Dismissing it keeps it from matching a later wait for an alert box.
        box.dismiss();
    }

    private static void assertSentNothing(Dialog form, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertSame(form, ShadowDialog.getLatestDialog()); // no loading box: no request
    }

    private static void fill(Dialog d, Object... idTexts) {
        for (int i = 0; i < idTexts.length; i += 2) {
            // Ids and texts alternate, and each text is set directly on its view.
            type(d, (Integer) idTexts[i], (String) idTexts[i + 1]);
        }
    }

    @Test
    public void payGateShowsThePayNoticeThenThePayCentreOnceRealNamed() {
        login("rn_paid", ADULT);
        // The PayLayout extra marks this as the pay path, which the gate passes on to the dialog
        // it opens.
        open(CheckRealNameDialog.class, "payLayout", new PayLayout(activity));
        RealNameTipDialog notice = waitForDialog(RealNameTipDialog.class);
        assertEquals("充值提示", text(notice, R.id.zzsdk_title));
        assertEquals("请理性消费，未成年人充值需在监护人同意下进行。", text(notice, R.id.realname_tip_info));
        // For a real-named account, confirming the notice closes it and goes straight to the pay
        // centre, whose message shows nothing was paid.
        click(notice, R.id.realname_tip_confirm);
        assertFalse(notice.isShowing());
        assertUnpaidPayCentre();
    }

    @Test
    public void payGateOpensTheRealNameStepTheSettingsAskFor() throws Exception {
        // Quick login gives an account that is not real-named, so the gate opens the real-name
        // form and hands it the PayLayout.
        RequestManager.getInstance().quickLogin(activity, AccountInfoHelper.getInstance(activity), r -> { }, "0");
        // The helper's login type reads 3 once the quick login has finished.
        waitFor("tourist login", () -> AccountInfoHelper.getInstance(activity).getLoginType() == 3);
        open(CheckRealNameDialog.class, "payLayout", new PayLayout(activity));
        assertTrue(waitForDialog(FullScreenRealNameDialog.class).getExtra("payLayout") instanceof PayLayout);

        settings("payIcValidate", 2);
        // With channel type 100 the gate shows the waiting dialog, which has neither a close nor a
        // back button.
        Constants.channelType = 100;
        open(CheckRealNameDialog.class);
        GovAuthingDialog gov = waitForDialog(GovAuthingDialog.class);
        assertTrue(text(gov, R.id.realname_tip_info).contains("请等待中宣部返回实名结果"));
        assertFalse(shown(gov, R.id.zzsdk_close) || shown(gov, R.id.zzsdk_back));

        // With channel type 0 a pre-notice comes first, and confirming it opens the form, this
        // time closable.
        Constants.channelType = 0;
        open(CheckRealNameDialog.class);
        click(waitForDialog(PreRealNameDialog.class), R.id.realname_tip_confirm);
        assertTrue(shown(waitForDialog(FullScreenRealNameDialog.class), R.id.zzsdk_close));

        // With payIcValidate 0 and notice.mode 0 the gate neither asks for real-name nor shows the
        // notice, so the pay centre opens directly.
        settings("payIcValidate", 0, "notice.mode", 0);
        open(CheckRealNameDialog.class);
        assertUnpaidPayCentre();
    }

    @Test
    public void realNameFormSendsTheSmsCodeAndStoresTheRealName() throws Exception {
        settings("realNamePhoneMode", 2); // any non-zero mode shows, reads and sends the phone
        // A null card leaves the account without a real-name, so the form opens for a first
        // submission.
        login("rn_form", null);
        FullScreenRealNameDialog form = open(FullScreenRealNameDialog.class);
        assertTrue(shown(form, R.id.phone_number_layout) && shown(form, R.id.verification_code_layout));
        fill(form, R.id.real_name_et, "张三", R.id.card_id_et, ADULT, R.id.phone_number_et, PHONE);
        // The code button sends an SMS to the typed number and stays disabled while its countdown
        // runs.
        click(form, R.id.get_verification_code_btn);
        waitForToast("验证码已发送");
        assertFalse(form.findViewById(R.id.get_verification_code_btn).isEnabled());
        fill(form, R.id.verification_code_et, server.lastCode(PHONE));
        click(form, R.id.confirm_btn);

        // A successful submit closes the form and shows the info page with the resulting status.
        RealNameInfoDialog info = waitForDialog(RealNameInfoDialog.class);
        assertEquals("已成年", text(info, R.id.real_name_status));
        assertFalse(form.isShowing());
        // Logging in again reads the stored card and bound phone back from the server.
        AccountInfoHelper helper = relogin("rn_form");
        assertEquals(ADULT, helper.getIdCard());
        assertEquals(PHONE, helper.getBindPhone());
    }

    @Test
    public void realNameFormShowsEachCheckMessageAndSendsNothing() throws Exception {
        login("rn_rules", null);
        FullScreenRealNameDialog form = open(FullScreenRealNameDialog.class);
        // Each row is name, card, phone, code and expected message; each row breaks one rule, in
        // the order the form checks them, and keeps the earlier fields valid. The second card
        // differs from ADULT only in its last digit.
        String[][] cases = {{"", ADULT, PHONE, "1", "请输入真实姓名"}, {"Tom", ADULT, PHONE, "1", "请输入正确的中文姓名"},
                {"张三", "1101051990", PHONE, "1", "身份证号码应为18位"}, {"张三", "110105199003071238", PHONE, "1", "身份证号码不正确"},
                {"张三", ADULT, "1390000", "1", "手机号码格式不正确"}, {"张三", ADULT, PHONE, "", "验证码不能为空"}};
        for (String[] c : cases) {
            fill(form, R.id.real_name_et, c[0], R.id.card_id_et, c[1], R.id.phone_number_et, c[2], R.id.verification_code_et, c[3]);
            click(form, R.id.confirm_btn);
            // Each case must end in its own toast with no loading box, proving no request was
            // sent.
            assertSentNothing(form, c[4]);
        }
        // All local checks now pass, so 000000 goes to the server, which refuses it while the form
        // stays open.
        fill(form, R.id.verification_code_et, "000000");
        click(form, R.id.confirm_btn);
        waitForToast("验证码错误");
        assertTrue(form.isShowing());

        // Mode 0 hides the phone and code rows, so a name and card alone submit.
        settings("realNamePhoneMode", 0);
        form = open(FullScreenRealNameDialog.class);
        assertFalse(shown(form, R.id.phone_number_layout) || shown(form, R.id.verification_code_layout));
        fill(form, R.id.real_name_et, "张三", R.id.card_id_et, MINOR);
        click(form, R.id.confirm_btn);
        assertEquals("未成年", text(waitForDialog(RealNameInfoDialog.class), R.id.real_name_status));
    }

    @Test
    public void voiceCodeIsSentOnceTheCaptchaIsAnswered() throws Exception {
        login("rn_voice", null);
        FullScreenRealNameDialog form = open(FullScreenRealNameDialog.class);
        // The voice code is offered once two SMS countdowns (60 s each) have run out.
        Field sendCount = FullScreenRealNameDialog.class.getDeclaredField("sendCount");
        sendCount.setAccessible(true);
        // Setting sendCount to 2 by reflection skips the two countdowns, so the next request asks
        // for a voice code.
        sendCount.setInt(form, 2);
        fill(form, R.id.phone_number_et, "13900000007");
        click(form, R.id.get_verification_code_btn);

        CaptchaDialog captcha = waitForDialog(CaptchaDialog.class);
        // The question has the form digit+digit=?, one digit on each side, which the answer below
        // depends on.
        waitFor("captcha", () -> text(captcha, R.id.captcha_question).matches("\\d\\+\\d=\\?"));
        // Clearing the question text lets the wait below see the new question arrive; 99 exceeds
        // any sum of two digits, so it is always wrong.
        fill(captcha, R.id.captcha_question, "", R.id.captcha_answer_et, "99");
        click(captcha, R.id.confirm_btn);
        waitForToast("图形验证答案错误");
        waitFor("new captcha", () -> !text(captcha, R.id.captcha_question).isEmpty());
        String q = text(captcha, R.id.captcha_question);
        // Char arithmetic gives the sum: for 3+4=?, '3'-'0' is 3 and '4'-'0' is 4, so 7 is typed.
        fill(captcha, R.id.captcha_answer_et, "" + (q.charAt(0) - '0' + q.charAt(2) - '0'));
        click(captcha, R.id.confirm_btn);

        // A right answer closes the captcha and requests the voice code, after which the server
        // holds a code for the phone.
        waitForToast("稍后将有电话呼入，请注意接听");
        assertFalse(captcha.isShowing());
        assertNotNull(server.lastCode("13900000007"));
        assertFalse(form.findViewById(R.id.get_verification_code_btn).isEnabled());
        waitFor("event", () -> server.events().contains("Voice_code/voice_code_request/1"));
    }

    @Test
    public void realNameInfoShowsTheStatusAndOpensTheFormOrTheModifyForm() {
        login("rn_info", null);
        // Each row is the status passed in, the status text, the button text and the dialog the
        // button opens; null means the button is disabled.
        Object[][] cases = {{0, "未实名", "去实名", FullScreenRealNameDialog.class}, {1, "未成年", "修改实名信息", null},
                {2, "已成年", "修改实名信息", FullScreenModifyRealNameDialog.class}, {3, "认证中", "实名认证结果认证中", null}};
        for (Object[] c : cases) {
            // The status comes from the KEY_REAL_NAME_STATUS extra, not from the server.
            RealNameInfoDialog info = open(RealNameInfoDialog.class, "KEY_REAL_NAME_STATUS", c[0]);
            assertEquals("rn_info", text(info, R.id.account_txt));
            assertEquals(c[1], text(info, R.id.real_name_status));
            assertEquals(c[2], text(info, R.id.bottom_btn));
            // The button is enabled exactly when the row names a dialog for it to open.
            assertEquals(c[3] != null, info.findViewById(R.id.bottom_btn).isEnabled());
            if (c[3] != null) {
                click(info, R.id.bottom_btn);
                waitForDialog((Class<? extends Dialog>) c[3]);
            }
        }
    }

    @Test
    public void modifyRealNameSubmitsAndTheInfoShowsTheNewStatus() {
        AccountInfoHelper helper = login("rn_mod", ADULT);
        // Status 2 opens the info page with an enabled button that leads to the modify form.
        click(open(RealNameInfoDialog.class, "KEY_REAL_NAME_STATUS", 2), R.id.bottom_btn);
        FullScreenModifyRealNameDialog modify = waitForDialog(FullScreenModifyRealNameDialog.class);
        assertEquals("rn_mod", text(modify, R.id.account_txt));
        fill(modify, R.id.real_name_et, "李四", R.id.card_id_et, ADULT2);
        click(modify, R.id.confirm_btn);

        RealNameInfoDialog info = waitForDialog(RealNameInfoDialog.class);
        assertEquals("已成年", text(info, R.id.real_name_status));
        assertFalse(modify.isShowing());
        // The helper holds the new card right after the submit, without another login.
        assertEquals(ADULT2, helper.getIdCard());
        click(info, R.id.bottom_btn);
        // Pressing the button again only shows a toast, because the one allowed change has been
        // used.
        waitForToast("您的账号已修改过一次实名，不允许再次修改！");
    }

    @Test
    public void modifyToAMinorCardSubmitsOnlyOnceConfirmed() {
        AccountInfoHelper helper = login("rn_minor", ADULT);
        FullScreenModifyRealNameDialog modify = open(FullScreenModifyRealNameDialog.class);
        // The non-Chinese name is refused first, before any request or minor-card prompt.
        fill(modify, R.id.real_name_et, "Tom", R.id.card_id_et, MINOR);
        click(modify, R.id.confirm_btn);
        assertSentNothing(modify, "请输入正确的中文姓名");

        fill(modify, R.id.real_name_et, "王五");
        // With a valid name, the minor card raises a confirm AlertDialog before anything is sent.
        click(modify, R.id.confirm_btn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the prompt; idling runs the dismissal, and the prompt
        // staying the latest dialog shows that no request followed.
        confirm.getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertSame(confirm, ShadowDialog.getLatestDialog());

        click(modify, R.id.confirm_btn);
        // The positive button submits the minor card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        assertEquals("未成年", text(waitForDialog(RealNameInfoDialog.class), R.id.real_name_status));
        assertEquals(MINOR, helper.getIdCard());
    }

    @Test
    public void realNameTipShowsTheTipAndRunsTheCallersButton() {
        AtomicBoolean pressed = new AtomicBoolean();
        // Records whether the tip was already closed when the callback ran, so pressed is true
        // only if the dialog dismisses before calling the listener.
        IFancyButtonClickListener button = () -> pressed.set(!ShadowDialog.getLatestDialog().isShowing());
        // The extras supply the listener, the tip text and the remaining-time text.
        RealNameTipDialog tip = open(RealNameTipDialog.class, "fancy_button_listener", button,
                "realNameTips", "请阅读《用户协议》与《隐私政策》", "surplus_time", "剩余时长：30分钟");
        assertEquals("温馨提示", text(tip, R.id.zzsdk_title));
        assertEquals("请阅读《用户协议》与《隐私政策》", text(tip, R.id.realname_tip_info));
        Spanned surplus = (Spanned) ((android.widget.TextView) tip.findViewById(R.id.real_name_surplus)).getText();
        // Only the time part of the remaining-time text is coloured: the span covers 30分钟 and not
        // the label before the colon.
        ForegroundColorSpan span = surplus.getSpans(0, surplus.length(), ForegroundColorSpan.class)[0];
        assertEquals("30分钟", surplus.subSequence(surplus.getSpanStart(span), surplus.getSpanEnd(span)).toString());
        // Back does not close the tip, so only the confirm button leaves it.
        tip.onBackPressed();
        assertTrue(tip.isShowing());
        click(tip, R.id.realname_tip_confirm);
        assertTrue(pressed.get());
    }
}
