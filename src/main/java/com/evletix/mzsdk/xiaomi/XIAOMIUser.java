/*
 * Adapts the Xiaomi wrapper to MZUserAdapter. Constructing it starts the platform with MZSDK's
 * channel parameters. Only login and exit are declared supported, and both are forwarded to the
 * shared XIAOMISDK instance.
 */
package com.evletix.mzsdk.xiaomi;

import android.app.Activity;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.MZUserAdapter;
import com.evletix.mzsdk.utils.Arrays;

public class XIAOMIUser extends MZUserAdapter {
    private Activity context;
    private String[] supportedMethods = {"login", "exit"};

    public XIAOMIUser(Activity activity) {
        this.context = activity;
        XIAOMISDK.getInstance().initSDK(activity, MZSDK.getInstance().getSDKParams());
    }

    @Override
    public boolean isSupportMethod(String method) {
        return Arrays.contain(this.supportedMethods, method);
    }

    @Override
    public void login() {
        XIAOMISDK.getInstance().login();
    }

    @Override
    public void exit() {
        XIAOMISDK.getInstance().exit();
    }
}
