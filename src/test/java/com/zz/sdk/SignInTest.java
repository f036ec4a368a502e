package com.zz.sdk;

import com.zz.sdk.dialog.AccountCenterDialog;
import com.zz.sdk.dialog.DialogLauncher;
import com.zz.sdk.dialog.UnrealInputCodeDialog;
import com.zz.sdk.dialog.UnrealLoginDialog;
import com.zz.sdk.lib.widget.SecurityCodeView;
import com.zz.sdk.util.AccountInfoHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in jobs from DialogLauncher.show on the started app, against the stand-in server.
 */
public class SignInTest extends SdkTestBase {

    @Test
    public void phoneLoginWithTheSentCodeOpensTheAccountCentre() {
        DialogLauncher.show(activity, UnrealLoginDialog.class, DialogLauncher.newParams());
        UnrealLoginDialog login = waitForDialog(UnrealLoginDialog.class);
        type(login, R.id.editTextPhone, "13800000001");
        click(login, R.id.btnNext);

        UnrealInputCodeDialog codeDialog = waitForDialog(UnrealInputCodeDialog.class);
        assertTrue(text(codeDialog, R.id.phone_number).endsWith("13800000001"));
        ((SecurityCodeView) codeDialog.findViewById(R.id.code_view)).setText(server.lastCode("13800000001"));

        AccountCenterDialog center = waitForDialog(AccountCenterDialog.class);
        AccountInfoHelper helper = AccountInfoHelper.getInstance(activity);
        assertEquals("p13800000001", helper.getAccount());
        assertNotNull(helper.getUid());
        assertNotNull(helper.getToken());
        assertEquals("p13800000001", text(center, R.id.account_txt));
        assertFalse(login.isShowing());
        assertFalse(codeDialog.isShowing());
    }
}
