/*
 * Drives GameRunnerActivity under Robolectric through the whole page round trip. The page's bridge
 * calls go into MZSDK and the Xiaomi channel, and the answers are read back as the javascript:
 * URLs the runner loads. Each test starts from cleared singletons and a launch intent produced by
 * CenterActivity. It then advances the main looper by hand, because MiCommplatform in the test
 * build answers by posting to it.
 */
package com.zm.h5rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.xiaomi.XIAOMISDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.zendanix.mljt.mi.R;

import java.security.Permission;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameRunnerActivityTest {
    /**
     * The order as the page would send it; only the fields asserted in the pay test are checked on
     * arrival.
     */
    private static final String ORDER = "{\"price\":1990,\"orderID\":\"o-1\",\"roleName\":\"Hero\",\"productId\":\"p-9\",\"productName\":\"Gems\",\"extension\":\"ext\"}";
    private GameRunnerActivity activity;
    private WebView webView;
    private GameRunnerActivity.PageBridge page;

    @Before
    public void launchGameFromCentre() {
        // All three keep static singletons that would carry init state, a session or a replaced
        // platform into the next test, so each test starts a fresh chain.
        ReflectionHelpers.setStaticField(MZSDK.class, "instance", null);
        ReflectionHelpers.setStaticField(XIAOMISDK.class, "instance", null);
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", null);
        // The intent comes from the centre's own handling of a zmsoeasy alert; the empty icon
        // keeps the built-in image.
        CenterActivity centre = Robolectric.setupActivity(CenterActivity.class);
        CenterActivityTest.alert(centre.findViewById(R.id.zm_webview),
                "zmsoeasy://{\"g\":{\"icon\":\"\",\"appname\":\"Tank\",\"url\":\"http://game.test/tank\"}}");
        Intent intent = shadowOf(centre).getNextStartedActivity();
        this.activity = Robolectric.buildActivity(GameRunnerActivity.class, intent).setup().get();
        this.webView = this.activity.findViewById(R.id.webView1);
        // The tests call the bridge object directly, as the page would through zmsdk.
        this.page = (GameRunnerActivity.PageBridge) shadowOf(this.webView).getJavascriptInterface("zmsdk");
    }

    private void finishPageLoad() {
        // Calling onPageFinished by hand plays the first page load, which hides the splash and
        // runs MZSDK.init.
        shadowOf(this.webView).getWebViewClient().onPageFinished(this.webView, "http://game.test/tank");
    }

    /**
     * The platform's answers are posted to the main looper, so idling it runs them all; the last
     * loaded URL is then the latest call made to the page.
     */
    private String pageCall() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(this.webView).getLastLoadedUrl();
    }

    private String signIn() {
        finishPageLoad();
        this.page.login();
        return pageCall();
    }

    @Test
    public void runShowsSplashLoadsGameThenStartsSdkWithSettings() {
        View splash = this.activity.findViewById(R.id.splashscreen);
        ImageView icon = this.activity.findViewById(R.id.start_icon);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // With an empty icon, the drawable from the layout stays.
        assertEquals(R.drawable.start_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("http://game.test/tank", shadowOf(this.webView).getLastLoadedUrl());
        assertTrue(this.webView.getSettings().getJavaScriptEnabled());

        finishPageLoad();
        assertEquals(View.GONE, splash.getVisibility());
        // Read without idling the looper, so the init answer is sent within onPageFinished itself.
        assertEquals("javascript:onInitSuccess(true)", shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("2882303761500000000", ReflectionHelpers.getField(XIAOMISDK.getInstance(), "appId"));
        // MiCommplatform keeps the app info it was given at Init, and that info must ask for
        // horizontal orientation.
        Object appInfo = ReflectionHelpers.getField(MiCommplatform.getInstance(), "appInfo");
        assertEquals(ScreenOrientation.horizontal, ReflectionHelpers.getField(appInfo, "orientation"));
    }

    @Test
    public void signInSendsBase64TokenToPage() throws Exception {
        String call = signIn();
        assertTrue(call, call.startsWith("javascript:onLoginSuccess(\""));
        // Strips the prefix and the final two characters, the closing quote and bracket, to leave
        // the Base64 token.
        String token = call.substring("javascript:onLoginSuccess(\"".length(), call.length() - 2);
        // The token decodes to UTF-8 JSON with an "app" part built from the settings and the
        // install id, and an "sdk" part holding the channel session.
        JSONObject json = new JSONObject(new String(Base64.decode(token, Base64.DEFAULT), "UTF-8"));
        JSONObject app = json.getJSONObject("app");
        assertEquals(10001, app.getInt("appid"));
        assertEquals("sample-mz-appkey", app.getString("appkey"));
        assertEquals(8, app.getInt("sdkid"));
        // The same stored install id must come back on a second makeZmUid call.
        assertEquals(MZSDK.getInstance().getPhoneUtils().makeZmUid(), app.getString("zmuid"));
        assertFalse(json.getJSONObject("sdk").getString("session").isEmpty());
    }

    @Test
    public void failedSignInRetriesWhileZmscreorienElsePageGetsFailure() {
        finishPageLoad();
        // Both logins run before the looper does. The platform answers the second one with its
        // executing code, and that shows up as the "正在登陆..." toast.
        this.page.login();
        this.page.login();
        pageCall();
        assertEquals("正在登陆...", ShadowToast.getTextOfLatestToast());

        // A fresh platform that never ran Init has no appInfo, so every sign-in fails with -102.
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", null);
        this.page.login();
        // Each task is one failed answer. The looper still has work after two of them, so the
        // failure was retried instead of reaching the page.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("signs in again", shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(shadowOf(this.webView).getLastLoadedUrl().contains("onLoginFail"));

        // With ZMSCREORIEN gone, the next failure reaches the page as code 5, with the platform's
        // -102 in the message.
        MZSDK.getInstance().getMetaData().remove("ZMSCREORIEN");
        assertEquals("javascript:onLoginFail(5,\"登陆失败-102\")", pageCall());
    }

    @Test
    public void paySignsInFirstThenAnswersUnpaidOrPaid() throws Exception {
        finishPageLoad();
        this.page.pay(ORDER);
        // Paying without a session first signs in, so this pay call is answered by onLoginSuccess.
        assertTrue(pageCall().startsWith("javascript:onLoginSuccess("));

        this.page.pay(ORDER);
        // Once signed in, the platform's cancelled answer reaches the page as code 11.
        assertEquals("javascript:onPayFail(11,\"pay failed\")", pageCall());

        MiBuyInfoOnline[] bought = new MiBuyInfoOnline[1];
        Bundle[] roles = new Bundle[1];
        // The replacement platform records the order and the role bundle and reports code 0, which
        // must turn into onPaySuccess.
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", new MiCommplatform() {
            @Override
            public void miUniPayOnline(Activity activity, MiBuyInfoOnline buyInfo, Bundle roleInfo, OnPayProcessListener listener) {
                bought[0] = buyInfo;
                roles[0] = roleInfo;
                listener.finishPayProcess(0);
            }
        });
        this.page.pay(ORDER);
        // The regex keeps only the argument, the JSON object between onPaySuccess( and the final
        // ).
        JSONObject result = new JSONObject(pageCall().replaceAll("^javascript:onPaySuccess\\((.*)\\)$", "$1"));
        assertEquals("p-9", result.getString("productId"));
        assertEquals("Gems", result.getString("productName"));
        assertEquals("ext", result.getString("extension"));
        // A price of 1990 fen must reach the channel as 19 miBi.
        assertEquals(19, (int) ReflectionHelpers.getField(bought[0], "miBi"));
        // roleName travels in the role bundle, not in the buy info.
        assertEquals("Hero", roles[0].getString("roleName"));
    }

    @Test
    public void exitFinishesWithoutSessionAndEndsProcessAfterSignIn() {
        finishPageLoad();
        // Before any sign-in, back simply finishes the activity.
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(this.activity.isFinishing());

        signIn();
        // A manager that allows everything except exit turns System.exit into a SecurityException
        // that carries the status, so the test survives to check it.
        SecurityManager blockExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(blockExit);
        try {
            this.page.exit();
            pageCall();
            // Reaching here means exit never called System.exit.
            fail("the process should end");
        } catch (SecurityException e) {
            // After sign-in, exit must end the process with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Clearing the manager in finally keeps later tests free to exit normally.
            System.setSecurityManager(null);
        }
    }
}
