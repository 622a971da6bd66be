/*
 * Single entry point that the game runner uses for the channel SDK. init reads mzsdk.properties
 * from the assets and the app's manifest meta-data, then builds PhoneUtils and the XIAOMI user
 * plug-in. Sign-in and exit go through that plug-in when it allows them, while pay goes straight
 * to XIAOMISDK. The channel reports back through the on* methods, which forward to the listener
 * given to init. init must therefore come first: every other method reads fields that only init
 * sets.
 */
package com.evletix.mzsdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evletix.mzsdk.utils.PhoneUtils;
import com.evletix.mzsdk.xiaomi.XIAOMISDK;
import com.evletix.mzsdk.xiaomi.XIAOMIUser;

import java.io.IOException;

public class MZSDK {
    private static final String CONFIG_FILE = "mzsdk.properties";
    private static MZSDK instance = null;
    private Activity context;
    private MZSDKListener listener;
    private Bundle metaData;
    private PhoneUtils phoneUtils;
    private SDKParams sdkParams;
    private MZUserAdapter userPlugin;

    /**
     * Made on first use, with no locking; the runner calls it only from the UI thread.
     */
    public static MZSDK getInstance() {
        if (instance == null) {
            instance = new MZSDK();
        }
        return instance;
    }

    /**
     * Every later call depends on this: login, pay, exit, the getters and the on* callbacks all
     * read fields set here and throw NullPointerException before it has run.
     */
    public void init(Activity activity, MZSDKListener listener) {
        this.context = activity;
        this.listener = listener;
        try {
            // A missing asset or an unknown package becomes IllegalStateException, so start-up
            // fails at once rather than leaving sdkParams or metaData null.
            this.sdkParams = new SDKParams(activity.getAssets().open(CONFIG_FILE));
            this.metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (IOException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("MZSDK settings can't be read", e);
        }
        this.phoneUtils = new PhoneUtils(activity);
        // The user side is always the XIAOMI plug-in, while pay below skips it and calls XIAOMISDK
        // directly.
        this.userPlugin = new XIAOMIUser(activity);
    }

    public void login() {
        // When the plug-in refuses "login", nothing happens, and the page gets no answer.
        if (this.userPlugin.isSupportMethod("login")) {
            this.userPlugin.login();
        }
    }

    public void pay(PayParams payParams) {
        XIAOMISDK.getInstance().pay(this.context, payParams);
    }

    public void exit() {
        if (this.userPlugin.isSupportMethod("exit")) {
            this.userPlugin.exit();
        }
    }

    public SDKParams getSDKParams() {
        return this.sdkParams;
    }

    public Bundle getMetaData() {
        return this.metaData;
    }

    /**
     * Through SDKParams.getInt, an absent key throws NullPointerException and a non-number throws
     * NumberFormatException.
     */
    public int getAppID() {
        return this.sdkParams.getInt("MZ_APPID");
    }

    public String getAppKey() {
        return this.sdkParams.getString("MZ_APPKEY");
    }

    public int getSDKChannel() {
        return this.sdkParams.getInt("MZ_CHANNEL");
    }

    public PhoneUtils getPhoneUtils() {
        return this.phoneUtils;
    }

    /**
     * Each on* method hands its arguments unchanged to the listener given to init.
     */
    public void onInitSuccess(InitResult result) {
        this.listener.onInitSuccess(result);
    }

    public void onLoginSuccess(String token) {
        this.listener.onLoginSuccess(token);
    }

    public void onLoginFail(int code, String msg) {
        this.listener.onLoginFail(code, msg);
    }

    public void onPaySuccess(PayResult result) {
        this.listener.onPaySuccess(result);
    }

    public void onPayFail(int code, String msg) {
        this.listener.onPayFail(code, msg);
    }
}
