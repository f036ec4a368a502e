/*
 * Shows the account-authorization dialog where a player picks a login method, and sends each
 * choice to its own flow. initViews reads per-method config flags into the boolean fields. It then
 * either wires the phone-number layout, with its row of method buttons, or fills a grid from
 * buildLoginMethods. getLayoutId must pick the matching layout by the same phone flag. QQ, WeChat
 * and TapTap logins run through ThirdController with this dialog as listener, and a successful
 * result is submitted to the server through RequestManager. Server replies are reposted to the UI
 * thread, then either this dialog closes and the account center opens, or an error is shown.
 */
package com.zz.sdk.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.R;
import com.zz.sdk.dialog.adapter.LoginMethodAdapter;
import com.zz.sdk.entity.result.BaseResult;
import com.zz.sdk.lib.widget.CustomHorizontalScrollView;
import com.zz.sdk.lib.widget.EditTextWithDel;
import com.zz.sdk.lib.widget.fancybuttons.FancyButton;
import com.zz.sdk.listener.ResultListener;
import com.zz.sdk.model.LoginMethod;
import com.zz.sdk.request.RequestManager;
import com.zz.sdk.third.ThirdChannel;
import com.zz.sdk.third.ThirdController;
import com.zz.sdk.third.domain.LoginResult;
import com.zz.sdk.third.interfaces.OnLoginListener;
import com.zz.sdk.util.AccountInfoHelper;
import com.zz.sdk.util.ConnectionUtil;
import com.zz.sdk.util.DialogHelper;
import com.zz.sdk.util.PlatformUtil;
import com.zz.sdk.util.ResourceHelper;
import com.zz.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号授权界面，账号登录方式选择
 */
public class UnrealLoginDialog extends BaseViewDialog implements OnLoginListener {

    /**
     * Set in initViews and passed to the quick-login and third-login requests, so neither request
     * may run before initViews.
     */
    private AccountInfoHelper accountInfoHelper;

    // 判断QQ, 微信, 游客, 手机号, TapTap登录方式是否可用
    private boolean qqEnabled, weChatEnabled, touristEnabled, phoneEnabled, tapTapEnabled, loginPending = false;

    @Override
    int getLayoutId() {
        // This must read the same key and fallback as phoneEnabled in initViews. The phone
        // layout carries the views used by initPhoneLoginView, and the other layout carries the
        // grid used by initMethodGrid.
        if (Utils.getConfig("phone", "enabled", "1").equals("1")) {
            return R.layout.zzsdk_dialog_login_with_phone;
        }
        return R.layout.zzsdk_dialog_login_without_phone;
    }

    // 手机登录输入框
    private EditTextWithDel editTextPhone;

    /**
     * Assigned only on the phone-layout path; the text watcher there enables it once the input
     * reaches 11 characters.
     */
    private FancyButton nextButton;

    /**
     * Hides the loader when no login callback has arrived within one second of the activity
     * resuming. onResume posts it, and each third-party login callback removes it.
     */
    private Runnable loginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so a third-party login flow that finishes through an activity result reaches
        // ThirdController, which then calls back into this listener.
        ThirdController.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Ids from both layouts are handled here; a view missing from the active layout never
        // produces a click.
        int id = getViewId(v);

        if (id == R.id.btnWeChat) {
            loginWithWeChat();
        } else if (id == R.id.btnQQ) {
            loginWithQQ();
        } else if (id == R.id.llytQuickLogin) {
            loginQuickGame();
        } else if (id == R.id.llytPlatformLogin || id == R.id.btnAccount) {
            openAccountLogin();
        } else if (id == R.id.llytTapLogin) {
            loginWithTapTap();
        } else if (id == R.id.btnNext) {
            // checkPhoneInput returns null for rejected input, and then no code request is sent.
            String phone = DialogHelper.checkPhoneInput(editTextPhone);

            if (phone != null) {
                sendPhoneCode(phone); // 发送验证码
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets ThirdController release what it holds for this activity.
        ThirdController.onDestroy(activity);
    }

    @Override
    public void onLoginCancel(ThirdChannel channel) {
        // The flag and the pending timeout are cleared so a later resume does not post another
        // hide for a flow that has already ended.
        loginPending = false;
        handler.removeCallbacks(loginTimeoutTask);
        hideLoading();
    }

    @Override
    public void onLoginFailed(ThirdChannel channel, String errMsg) {
        loginPending = false;
        handler.removeCallbacks(loginTimeoutTask);
        hideLoading();

        showToast(errMsg);
    }

    @Override
    public void onLoginSucceed(ThirdChannel channel, LoginResult result) {
        // The loader is hidden here, but submitThirdLogin shows it again for the server request.
        loginPending = false;
        handler.removeCallbacks(loginTimeoutTask);

        hideLoading();
        submitThirdLogin(result);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ThirdController.onNewIntent(activity, intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        ThirdController.onPause(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        ThirdController.onResume(activity);

        // A third-party app returning to this activity can resume it before the login callback
        // arrives. The callback then gets one second before loginTimeoutTask hides the loader. The
        // flag is cleared first so a second resume does not post the task again.
        if (loginPending) {
            loginPending = false;
            handler.postDelayed(loginTimeoutTask, 1000);
        }
    }

    public UnrealLoginDialog(Activity context) {
        // The theme id is resolved through ResourceHelper before reaching the base dialog.
        this(context, ResourceHelper.getResId(context, R.style.ZZThemeCustomDialog));
    }

    public UnrealLoginDialog(Activity context, int theme) {
        super(context, theme);
    }

    @Override
    void initViews() {
        setTitle("账号授权");

        accountInfoHelper = AccountInfoHelper.getInstance(activity);

        findViewById(R.id.imgIcon).setVisibility(View.GONE);

        // Each third-party method needs both SDK support and its config flag, read with "1" as the
        // fallback.
        qqEnabled = ThirdChannel.QQ.isSupport()
                && Utils.getConfig(ThirdChannel.QQ.getTag(), "enabled", "1").equals("1");
        weChatEnabled = ThirdChannel.WE_CHAT.isSupport()
                && Utils.getConfig(ThirdChannel.WE_CHAT.getTag(), "enabled", "1").equals("1");
        touristEnabled = Utils.getConfig("tourist", "enabled", "1").equals("1");
        phoneEnabled = Utils.getConfig("phone", "enabled", "1").equals("1");
        tapTapEnabled = ThirdChannel.TAPTAP.isSupport()
                && Utils.getConfig(ThirdChannel.TAPTAP.getTag(), "enabled", "1").equals("1");

        // Only one of the two setups runs, matching the layout chosen in getLayoutId.
        if (phoneEnabled) {
            initPhoneLoginView();
        } else {
            initMethodGrid();
        }
    }

    // 默认登录方式infoView
    private List<LoginMethod> loginMethods;

    // 可见的登录方式数量
    private int visibleMethodCount = 0;

    /**
     * Builds the grid entries in a fixed order: WeChat, QQ, TapTap, account, quick game. The
     * account entry is added unconditionally, and the others only when enabled. Grid positions
     * index this list, and onLoginMethodClick dispatches on the names, so every name here must
     * match a literal there. For example, with QQ disabled and the rest enabled the list is [微信,
     * TapTap, 英雄账号, 快速游戏], and tapping position 1 starts TapTap.
     */
    private List<LoginMethod> buildLoginMethods() {
        int color = Color.parseColor("#ffffff");
        // Stored in the field so onLoginMethodClick can map a grid position back to an entry.
        loginMethods = new ArrayList<>();

        // 微信
        LoginMethod weChatLogin = new LoginMethod(
                ResourceHelper.getResId(activity, R.drawable.zzsdk_ic_wechat_without_phone),
                "微信", Color.parseColor("#5BB967"), color);
        if (weChatEnabled) {
            loginMethods.add(weChatLogin);
        }

        // QQ
        LoginMethod qqLogin = new LoginMethod(
                ResourceHelper.getResId(activity, R.drawable.zzsdk_ic_qq_without_phone),
                "QQ", Color.parseColor("#4BABEC"), color);
        if (qqEnabled) {
            loginMethods.add(qqLogin);
        }

        // Taptap
        LoginMethod tapTapLogin = new LoginMethod(
                ResourceHelper.getResId(activity, R.drawable.zzsdk_ic_taptap_without_phone),
                "TapTap", Color.parseColor("#10BDD0"), color);
        if (tapTapEnabled) {
            loginMethods.add(tapTapLogin);
        }

        // 英雄账号
        LoginMethod heroLogin = new LoginMethod(
                ResourceHelper.getResId(activity, R.drawable.zzsdk_ic_account_without_phone),
                "英雄账号", Color.parseColor("#F07984"), color);

        loginMethods.add(heroLogin);

        // 快速游戏
        LoginMethod quickLogin = new LoginMethod(
                ResourceHelper.getResId(activity, R.drawable.zzsdk_ic_quickgame_without_phone),
                "快速游戏", Color.parseColor("#EAA93E"), color);
        if (touristEnabled) {
            loginMethods.add(quickLogin);
        }
        return loginMethods;
    }

    // 初始化账号授权面板：微信、QQ、TapTap、英雄账号、快速游戏
    private void initMethodGrid() {
        GridView methodView = (GridView) findViewById(R.id.gv_login_method);
        methodView.setAdapter(new LoginMethodAdapter(activity, buildLoginMethods()));

        methodView.setOnItemClickListener((parent, view, position, id) -> onLoginMethodClick(parent, view, position, id));
    }

    // 初始化手机号登录
    private void initPhoneLoginView() {
        // In the phone layout the platform row replaces the separate account button.
        findViewById(R.id.btnAccount).setVisibility(View.GONE);

        LinearLayout accountLoginLayout = findViewById(R.id.ll_account_login);
        // Copies the current params so that only the top margin changes; setMargins takes pixels,
        // not dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(accountLoginLayout.getLayoutParams());

        layoutParams.setMargins(0, 15, 0, 0);
        accountLoginLayout.setLayoutParams(layoutParams);

        nextButton = (FancyButton) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        nextButton.setDisabledBackgroundColor(Color.parseColor("#9FA2A5"));

        editTextPhone = (EditTextWithDel) findViewById(R.id.editTextPhone);

        // Covers text already present before the watcher is attached; the watcher only reacts to
        // later edits.
        if (editTextPhone.getText().toString().length() < 11) {
            nextButton.setEnabled(false);
            nextButton.setBackgroundColor(Color.parseColor("#9FA2A5"));
        }

        editTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked here; checkPhoneInput validates the number when Next
                // is pressed.
                if (s.length() < 11) {
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundColor(Color.parseColor("#9FA2A5"));
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundColor(activity.getResources().getColor(ResourceHelper.getResId(activity, R.color.zzsdk_main_visual_color)));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.layoutQQ).setVisibility(qqEnabled ? View.VISIBLE : View.GONE);   // QQ登录是否可用
        findViewById(R.id.layoutWeChat).setVisibility(weChatEnabled ? View.VISIBLE : View.GONE);  // 微信登录是否可用
        // Tourist login stays hidden in this layout whatever touristEnabled says; quick game is
        // reached through its own row.
        findViewById(R.id.layoutTourist).setVisibility(View.GONE); // 隐藏游客登录
        findViewById(R.id.layoutTaptap).setVisibility(tapTapEnabled ? View.VISIBLE : View.GONE);   // TapTap登录是否可用

        ImageView platformLogo = (ImageView) findViewById(R.id.platform_logo);
        TextView platformName = (TextView) findViewById(R.id.platform_name);

        // Picks the logo and label of the platform account row from PlatformUtil.isCommonAccount.
        if (PlatformUtil.isCommonAccount()) {
            platformLogo.setImageResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_logo_tourist));
            platformName.setText(ResourceHelper.getResId(activity, R.string.zzsdk_platform_accout_common));
        } else {
            platformLogo.setImageResource(ResourceHelper.getResId(activity, R.drawable.zzsdk_logo_platform));
            platformName.setText(ResourceHelper.getResId(activity, R.string.zzsdk_platform_accout));
        }

        findViewById(R.id.btnWeChat).setOnClickListener(this);
        findViewById(R.id.btnQQ).setOnClickListener(this);
        findViewById(R.id.llytTapLogin).setOnClickListener(this);
        findViewById(R.id.llytQuickLogin).setOnClickListener(this);
        findViewById(R.id.llytPlatformLogin).setOnClickListener(this);

        LinearLayout llytContainer = (LinearLayout) findViewById(R.id.ll_login_method);
        // Counts children after the visibility calls above, so those calls must stay before this
        // loop.
        for (int i = 0; i < llytContainer.getChildCount(); i++) {
            if (llytContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleMethodCount++;
            }
        }

        FrameLayout flScrollBar = (FrameLayout) findViewById(R.id.fl_scroll_bar);
        // The scroll bar appears only past four visible methods; for example five visible rows
        // show it and four hide it.
        if (visibleMethodCount > 4) {
            flScrollBar.setVisibility(View.VISIBLE);
        } else {
            flScrollBar.setVisibility(View.GONE);
        }

        ImageView imgScrollBar = (ImageView) findViewById(R.id.img_scroll_bar);
        ImageView backView = (ImageView) findViewById(R.id.backView);

        CustomHorizontalScrollView hScrollView = (CustomHorizontalScrollView) findViewById(R.id.horizontal_scroll_login_method);
        // Each horizontal scroll moves the scroll-bar thumb through updateScrollBar.
        hScrollView.setScrollListener((scrollX, scrollRange) -> updateScrollBar(flScrollBar, imgScrollBar, backView, scrollX, scrollRange));
    }

    // 打开英雄账号登录
    private void openAccountLogin() {
        DialogLauncher.show(activity, UnrealAccountLoginDialog.class, buildArgs());
    }

    // QQ登录
    private void loginWithQQ() {
        // The click is logged before the login starts, whatever its outcome.
        ConnectionUtil.getInstance(activity).logEvent("Login_main", "qq_click", 1);

        // Set before launching so that onResume, after the QQ app returns, can start the timeout.
        loginPending = true;
        showLoading(null, true);

        ThirdController.loginThird(activity, ThirdChannel.QQ, this);
    }

    // 快速游戏登录
    private void loginQuickGame() {
        // Quick game is a plain server request, so it leaves loginPending untouched and gets no
        // resume timeout.
        requestQuickGameLogin();
    }

    // TapTap登录
    private void loginWithTapTap() {
        loginPending = true;
        showLoading(null, true);

        ThirdController.loginThird(activity, ThirdChannel.TAPTAP, this);
    }

    // 微信登录
    private void loginWithWeChat() {
        ConnectionUtil.getInstance(activity).logEvent("Login_main", "wechat_click", 1);

        loginPending = true;
        showLoading(null, true);

        ThirdController.loginThird(activity, ThirdChannel.WE_CHAT, this);
    }

    // 请求快速游戏登录
    private void requestQuickGameLogin() {
        showLoading(null, true);
        RequestManager.getInstance().quickLogin(null, accountInfoHelper,
                baseResult -> postQuickLoginResult(baseResult), "0");
    }

    // 账号授权面板点击事件
    private void onLoginMethodClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes loginMethods, which only the grid setup fills; in the phone layout the
        // field stays null.
        if (loginMethods != null) {
            String loginMethodName = loginMethods.get(position).getName();
            if (loginMethodName.equals("微信")) {
                loginWithWeChat();
            } else if (loginMethodName.equals("QQ")) {
                loginWithQQ();
            } else if (loginMethodName.equals("TapTap")) {
                loginWithTapTap();
            } else if (loginMethodName.equals("英雄账号")) {
                openAccountLogin();
            } else if (loginMethodName.equals("快速游戏")) {
                loginQuickGame();
            }
        }
    }

    /**
     * Moves the thumb in proportion to the scroll: margin = (track width - thumb width) * scrollX
     * / scrollRange. For example, a track of 200, a thumb of 50 and scrollX 150 of range 300 give
     * 150 * 150 / 300 = 75. Multiplying before dividing keeps integer precision, and nothing moves
     * while the bar is hidden.
     */
    private static void updateScrollBar(FrameLayout flScrollBar,
                                        ImageView imgScrollBar,
                                        ImageView backView,
                                        int scrollX, int scrollRange) {
        if (flScrollBar.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgScrollBar.getLayoutParams();
            FrameLayout.LayoutParams trackParams = (FrameLayout.LayoutParams) backView.getLayoutParams();
            layoutParams.leftMargin = (trackParams.width - layoutParams.width) * scrollX / scrollRange;
            imgScrollBar.setLayoutParams(layoutParams);
        }
    }

    // 授权登录的认证请求结果
    private void handleLoginResult(BaseResult result) {
        // Runs on the UI thread through postLoginResult, so the dialog calls here touch views from
        // the right thread.
        hideLoading();

        if (result.isSuccess()) {
            // This dialog closes before the account center opens, so the user cannot return to the
            // method picker.
            DialogLauncher.closeDialog(activity, UnrealLoginDialog.class);
            DialogLauncher.show(activity, AccountCenterDialog.class, buildArgs());
        } else {
            DialogHelper.showError(activity, result, null);
        }
    }

    // 提交账号授权
    private void submitThirdLogin(LoginResult result) {
        // The request is sent before the loader appears; its reply reaches handleLoginResult
        // through postLoginResult.
        RequestManager.getInstance().thirdLogin(null, accountInfoHelper,
                result, baseResult -> postLoginResult(baseResult));
        showLoading(null, true);
    }

    private void postLoginResult(BaseResult baseResult) {
        // Moves the request callback onto the UI thread before any view work.
        Utils.runOnUiThread(() -> handleLoginResult(baseResult));
    }

    // 快速游戏登录的请求结果
    private void handleQuickLoginResult(BaseResult result) {
        hideLoading();

        if (result.isSuccess()) {
            DialogLauncher.closeDialog(activity, UnrealLoginDialog.class);
            DialogLauncher.show(activity, AccountCenterDialog.class, buildArgs());
        } else {
            DialogHelper.showError(activity, result, null);
        }
    }

    // 发送验证码
    private void sendPhoneCode(final String phone) {
        // The null check below also treats a missing reply as failure and passes it to showError.
        showLoading(null, true);

        RequestManager.getInstance().requestPhoneCode(activity, phone, new ResultListener() {
            @Override
            public void onResult(final BaseResult result) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (result != null && result.isSuccess()) {
                            // The phone number and a phoneLogin action go to the code-entry
                            // dialog; this dialog stays open underneath.
                            DialogLauncher.show(activity, UnrealInputCodeDialog.class,
                                    buildArgs().put("phone", phone).put("action", "phoneLogin"));
                        } else {
                            DialogHelper.showError(activity, result, null);
                        }
                    }
                });
            }
        });
    }

    private void postQuickLoginResult(BaseResult baseResult) {
        // Moves the quick-login callback onto the UI thread before handleQuickLoginResult touches
        // views.
        Utils.runOnUiThread(() -> handleQuickLoginResult(baseResult));
    }

    @Override
    public String toString() {
        // Returns a fixed short tag instead of the default class name and hash.
        return "ULD";
    }
}
