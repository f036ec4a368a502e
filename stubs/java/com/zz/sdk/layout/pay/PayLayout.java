// Stand-in for the SDK's pay centre (a billing service, not rebuilt here): it shows a plain panel
// and always answers unpaid.
package com.zz.sdk.layout.pay;

import android.app.Activity;
import android.app.AlertDialog;

public class PayLayout {
    private final Activity activity;

    public PayLayout(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity).setTitle("支付中心").setMessage("支付结果：未支付")
                .setPositiveButton("关闭", null).show();
    }
}
