/*
 * Wraps the Xiaomi game-center platform for the MZSDK layer as one shared instance. initSDK reads
 * the channel parameters and starts the platform. login opens the platform login and reports a
 * Base64 JSON ticket back to MZSDK. pay sends an online purchase and reports its outcome, and exit
 * either closes the activity or runs the platform exit flow. Between these calls the instance
 * keeps the last activity, the pending PayParams, the session id and a login state. initSDK has to
 * run first, because login and exit use the activity it stores, and pay only proceeds once a login
 * has succeeded.
 */
package com.evletix.mzsdk.xiaomi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.evletix.mzsdk.InitResult;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayParams;
import com.evletix.mzsdk.PayResult;
import com.evletix.mzsdk.SDKParams;
import com.evletix.mzsdk.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class XIAOMISDK {
    private static XIAOMISDK instance = null;
    private static final String TAG = XIAOMISDK.class.getSimpleName();
    private String appId;
    private String appKey;
    private Activity context;
    private PayParams payParams;
    /**
     * Orientation flag from the SCREEN parameter; initSDK treats 1 as landscape and every other
     * value as portrait.
     */
    private int screen;
    /**
     * Platform session id from the last successful login; exit treats an empty value as meaning no
     * login happened.
     */
    private String session;
    /**
     * Only StateDefault and StateLogined are ever assigned in this class, and pay checks only for
     * StateLogined.
     */
    private SDKState state = SDKState.StateDefault;

    enum SDKState {
        StateDefault,
        StateIniting,
        StateInited,
        StateLogin,
        StateLogined
    }

    private void parseSDKParams(SDKParams params) {
        this.appId = params.getString("APPID");
        this.appKey = params.getString("APPKEY");
        this.screen = params.getInt("SCREEN");
        Log.d(TAG, "parseSDKParams: appId=" + this.appId + ",screen=" + this.screen);
    }

    /**
     * The instance is built lazily on the first call, and every caller gets the same object, so
     * the stored session, activity and login state carry over between XIAOMIUser and payment code.
     */
    public static XIAOMISDK getInstance() {
        if (instance == null) {
            instance = new XIAOMISDK();
        }
        return instance;
    }

    public void initSDK(Activity activity, SDKParams params) {
        this.context = activity;
        parseSDKParams(params);
        MiAppInfo miAppInfo = new MiAppInfo();
        miAppInfo.setAppId(this.appId);
        miAppInfo.setAppKey(this.appKey);
        miAppInfo.setAppType(MiAppType.online);
        // SCREEN 1 gives horizontal; 0 or any other value gives vertical.
        miAppInfo.setOrientation(this.screen == 1 ? ScreenOrientation.horizontal : ScreenOrientation.vertical);
        MiCommplatform.Init(activity, miAppInfo);
        // Success is reported as soon as Init returns; no platform callback is awaited.
        MZSDK.getInstance().onInitSuccess(new InitResult(true));
    }

    public void pay(Activity activity, PayParams payParams) {
        this.context = activity;
        this.payParams = payParams;
        // Without a prior successful login, the order is not sent: login is started and pay
        // returns. Nothing here re-sends the order after login succeeds, so the caller must call
        // pay again. The PayParams stored above are what the payment callback later reads.
        if (this.state != SDKState.StateLogined) {
            login();
            return;
        }
        Log.d(TAG, "pay...start");
        MiBuyInfoOnline miBuyInfoOnline = new MiBuyInfoOnline();
        miBuyInfoOnline.setCpOrderId(payParams.getOrderID());
        miBuyInfoOnline.setCpUserInfo(payParams.getExtension());
        // The price is divided by 100, so a price of 600 becomes 6 MiBi.
        miBuyInfoOnline.setMiBi(payParams.getPrice() / 100);
        Bundle bundle = new Bundle();
        bundle.putString("balance", String.valueOf(payParams.getBuyNum()));
        bundle.putString("vip", payParams.getVip());
        bundle.putString("lv", String.valueOf(payParams.getRoleLevel()));
        bundle.putString("partyName", payParams.getProductDesc());
        bundle.putString("roleName", payParams.getRoleName());
        bundle.putString("roleId", payParams.getRoleId());
        bundle.putString("serverName", payParams.getServerName());
        MiCommplatform.getInstance().miUniPayOnline(activity, miBuyInfoOnline, bundle, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int paycode) {
                // Code 0 reports success, -18006 and -18004 end without any MZSDK callback, and
                // -18003 and every other code report failure 11.
                switch (paycode) {
                    case 0:
                        PayResult payResult = new PayResult();
                        // The callback reads the field, not the method parameter, so a later pay
                        // call that replaces payParams changes what is reported here.
                        if (XIAOMISDK.this.payParams != null) {
                            payResult.setProductID(XIAOMISDK.this.payParams.getProductId());
                            payResult.setProductName(XIAOMISDK.this.payParams.getProductName());
                            payResult.setExtension(XIAOMISDK.this.payParams.getExtension());
                        }
                        MZSDK.getInstance().onPaySuccess(payResult);
                        return;
                    case -18006:
                    case -18004:
                        return;
                    case -18003:
                        MZSDK.getInstance().onPayFail(11, "pay failed");
                        return;
                    default:
                        MZSDK.getInstance().onPayFail(11, "pay failed");
                        return;
                }
            }
        });
        Log.d(TAG, "pay...end");
    }

    public void login() {
        Log.d(TAG, "login...start");
        MiCommplatform.getInstance().miLogin(this.context, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int state, MiAccountInfo account) {
                // Only code 0 completes the login. When the app metadata has the key ZMSCREORIEN,
                // codes -102 and -12 and any unlisted code reopen the login instead of reporting.
                // Without that key they report failure 5 with the code or a message.
                switch (state) {
                    case -102:
                        if (MZSDK.getInstance().getMetaData().containsKey("ZMSCREORIEN")) {
                            XIAOMISDK.this.login();
                            return;
                        } else {
                            MZSDK.getInstance().onLoginFail(5, "登陆失败" + state);
                            return;
                        }
                    case -12:
                        if (MZSDK.getInstance().getMetaData().containsKey("ZMSCREORIEN")) {
                            XIAOMISDK.this.login();
                            return;
                        } else {
                            MZSDK.getInstance().onLoginFail(5, "取消登陆");
                            return;
                        }
                    case -18006:
                        // This code only shows a toast; neither success nor failure is reported to
                        // MZSDK.
                        Toast.makeText(XIAOMISDK.this.context, "正在登陆...", Toast.LENGTH_LONG).show();
                        return;
                    case 0:
                        long uid = account.getUid();
                        XIAOMISDK.this.session = account.getSessionId();
                        // The session is stored before reporting so that exit can see it. state
                        // switches to StateLogined only after onLoginSuccess returns, and that is
                        // what lets later pay calls go through.
                        MZSDK.getInstance().onLoginSuccess(XIAOMISDK.this.encodeLoginResult(String.valueOf(uid), XIAOMISDK.this.session));
                        XIAOMISDK.this.state = SDKState.StateLogined;
                        return;
                    default:
                        if (MZSDK.getInstance().getMetaData().containsKey("ZMSCREORIEN")) {
                            XIAOMISDK.this.login();
                            return;
                        } else {
                            MZSDK.getInstance().onLoginFail(5, "登陆异常");
                            return;
                        }
                }
            }
        });
        Log.d(TAG, "login...end");
    }

    /**
     * Builds {"app":{appid,appkey,sdkid,zmuid},"sdk":{uid,session}} from MZSDK's own settings plus
     * the platform uid and session, then Base64-encodes its bytes in the default charset.
     */
    private String encodeLoginResult(String uid, String session) {
        int sdkID = MZSDK.getInstance().getSDKChannel();
        int appID = MZSDK.getInstance().getAppID();
        String appKey = MZSDK.getInstance().getAppKey();
        String zmuid = MZSDK.getInstance().getPhoneUtils().makeZmUid();
        String result = "";
        try {
            JSONObject params = new JSONObject();
            JSONObject appParams = new JSONObject();
            appParams.put("appid", appID);
            appParams.put("appkey", appKey);
            appParams.put("sdkid", sdkID);
            appParams.put("zmuid", zmuid);
            params.put("app", appParams);
            JSONObject sdkParams = new JSONObject();
            sdkParams.put("uid", uid);
            sdkParams.put("session", session);
            params.put("sdk", sdkParams);
            result = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encode(result.getBytes());
    }

    public void exit() {
        Log.d(TAG, "exit...start");
        // An empty session means no login succeeded, so the activity is closed directly without
        // the platform exit flow.
        if (TextUtils.isEmpty(this.session)) {
            this.context.finish();
        } else {
            MiCommplatform.getInstance().miAppExit(this.context, new OnExitListner() {
                @Override
                public void onExit(int code) {
                    // Only code 10001 ends the app; any other code leaves it running.
                    if (code == 10001) {
                        XIAOMISDK.this.context.finish();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
        }
        Log.d(TAG, "exit...end");
    }
}
