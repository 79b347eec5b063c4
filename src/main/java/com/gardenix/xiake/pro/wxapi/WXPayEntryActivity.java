/*
 * Passes each intent it receives, at creation or on reuse, to YYPay.parseIntent and then finishes
 * at once, so the activity shows no screen of its own.
 */
package com.gardenix.xiake.pro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.yypay.sdk.YYPay;

public class WXPayEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YYPay.parseIntent(getIntent());

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YYPay.parseIntent(intent);

        finish();
    }
}
