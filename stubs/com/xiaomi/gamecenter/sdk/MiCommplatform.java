/*
 * Stand-in for the Xiaomi game SDK's platform, a sign-in and billing service that can't be had here.
 * It answers on the main thread, as the real SDK does after its own screens: sign-in gives the account
 * made at Init, pay always answers unpaid, and exit answers the player's confirmation.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final int LOGIN_SUCCESS = 0;
    private static final int LOGIN_FAILED = -102;
    private static final int LOGIN_EXECUTING = -18006;
    private static final int PAY_CANCELLED = -18003;
    private static final int EXIT_CONFIRMED = 10001;
    private static MiCommplatform instance = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MiAppInfo appInfo;
    private long uid;
    private boolean loginExecuting;

    public static void Init(Context context, MiAppInfo appInfo) {
        getInstance().appInfo = appInfo;
        getInstance().uid = new Random().nextLong() & Long.MAX_VALUE;
    }

    public static MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        if (this.loginExecuting) {
            this.handler.post(() -> listener.finishLoginProcess(LOGIN_EXECUTING, null));
            return;
        }
        this.loginExecuting = true;
        this.handler.post(() -> {
            this.loginExecuting = false;
            if (this.appInfo == null) {
                listener.finishLoginProcess(LOGIN_FAILED, null);
            } else {
                listener.finishLoginProcess(LOGIN_SUCCESS, new MiAccountInfo(this.uid, UUID.randomUUID().toString()));
            }
        });
    }

    public void miUniPayOnline(Activity activity, MiBuyInfoOnline buyInfo, Bundle roleInfo, final OnPayProcessListener listener) {
        this.handler.post(() -> listener.finishPayProcess(PAY_CANCELLED));
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        this.handler.post(() -> listener.onExit(EXIT_CONFIRMED));
    }
}
