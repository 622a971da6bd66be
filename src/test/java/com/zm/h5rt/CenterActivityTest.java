package com.zm.h5rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zendanix.mljt.mi.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CenterActivityTest {
    private CenterActivity activity;
    private WebView webView;

    @Before
    public void openCentre() {
        // A static field outlives each test's activity, so it is set back to false before every
        // launch to open the default centre.
        ReflectionHelpers.setStaticField(CenterActivity.class, "isFromSdk", false);
        this.activity = Robolectric.setupActivity(CenterActivity.class);
        this.webView = this.activity.findViewById(R.id.zm_webview);
    }

    /** Sends the page's alert as the WebView would; true when the centre took it. */
    static boolean alert(WebView webView, String message) {
        // JsResult is built by reflection, with a receiver that does nothing, because only the
        // client's return value is checked.
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class,
                ReflectionHelpers.ClassParameter.from(JsResult.ResultReceiver.class, (JsResult.ResultReceiver) r -> { }));
        // true means the chrome client took the alert rather than leaving it to the WebView.
        return shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, result);
    }

    /** The game that the centre's page launched, once the icon thread has handed it on. */
    private Intent awaitGameRunner() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(this.activity).getNextStartedActivity();
            // A toast means the launch has already failed, so there is no point waiting longer.
            if (started != null || ShadowToast.getTextOfLatestToast() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void launchLoadsDefaultCentreAndProgressHidesAt100() {
        // The test pins the default centre URL exactly: sys=android, an empty zmext and p=demo.
        assertEquals("http://games.example/?sys=android&zmext=&p=demo", shadowOf(this.webView).getLastLoadedUrl());
        View progress = this.activity.findViewById(R.id.progressbar);
        // At 40 the bar stays visible, and at 100 it hides; only these two values are checked.
        shadowOf(this.webView).getWebChromeClient().onProgressChanged(this.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(this.webView).getWebChromeClient().onProgressChanged(this.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void startFromSdkOpensUrlAndRefusesEmptyOne() {
        // An empty URL is refused with a toast and starts nothing.
        CenterActivity.start(this.activity, "");
        assertEquals("启动异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity).getNextStartedActivity());

        CenterActivity.start(this.activity, "http://centre.test/sdk");
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        // The intent that start produced is replayed to open a second centre, which must load
        // exactly that URL.
        CenterActivity opened = Robolectric.buildActivity(CenterActivity.class, intent).setup().get();
        assertEquals("http://centre.test/sdk", shadowOf((WebView) opened.findViewById(R.id.zm_webview)).getLastLoadedUrl());
        // A centre opened from the SDK finishes on one back press, unlike the two-press exit
        // checked below.
        opened.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(opened.isFinishing());
    }

    @Test
    public void alertLaunchesGameWithLocalIconOrEmpty() throws Exception {
        assertFalse(alert(this.webView, "hello"));
        // A relative icon path such as res/icon.png comes out as "" in the game params, so the
        // runner keeps its built-in icon.
        assertTrue(alert(this.webView, "zmsoeasy://{\"g\":{\"icon\":\"res/icon.png\",\"appname\":\"Tank\",\"url\":\"http://game.test/\"}}"));
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(GameRunnerActivity.class.getName(), intent.getComponent().getClassName());
        // Decoded in the same two steps that GameRunnerActivity.onCreate uses.
        JSONObject game = new JSONObject(new JSONObject(intent.getStringExtra("PARAMS")).getString("g"));
        assertEquals("", game.getString("icon"));
        assertEquals("Tank", game.getString("appname"));
    }

    @Test
    public void badLaunchPayloadsShowGameError() {
        // The four payloads are empty text, broken JSON, no "g" key, and a game with neither url
        // nor icon. Each must still be taken (true) and show the game-error toast.
        for (String payload : new String[] {"", "{", "{\"x\":1}", "{\"g\":{\"appname\":\"Tank\"}}"}) {
            ShadowToast.reset();
            assertTrue(alert(this.webView, "zmsoeasy://" + payload));
            assertEquals(payload, "游戏异常", ShadowToast.getTextOfLatestToast());
        }
        // None of them may start an activity.
        assertNull(shadowOf(this.activity).getNextStartedActivity());
    }

    @Test
    public void httpIconIsFetchedWithRetriesOrShowsGameError() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS pick a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /icon.png is ever served, and only from its third request; && skips
            // incrementAndGet for other paths, so requests counts /icon.png hits alone.
            boolean served = exchange.getRequestURI().getPath().equals("/icon.png") && requests.incrementAndGet() >= 3;
            // Length -1 tells HttpServer that no body follows, while 3 announces the three bytes
            // written next.
            exchange.sendResponseHeaders(served ? 200 : 500, served ? 3 : -1);
            exchange.getResponseBody().write(new byte[] {1, 2, 3}, 0, served ? 3 : 0);
            exchange.close();
        });
        server.start();
        String site = "zmsoeasy://{\"g\":{\"appname\":\"Tank\",\"icon\":\"http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // gone.png always gets 500, so after the retries the launch must end in the game-error
            // toast and no game.
            alert(this.webView, site + "/gone.png\"}}");
            assertNull(awaitGameRunner());
            assertEquals("游戏异常", ShadowToast.getTextOfLatestToast());

            ShadowToast.reset();
            alert(this.webView, site + "/icon.png\"}}");
            Intent intent = awaitGameRunner();
            // Exactly three hits means two failures and then a success, with no request after the
            // success.
            assertEquals(3, requests.get());
            String path = new JSONObject(new JSONObject(intent.getStringExtra("PARAMS")).getString("g")).getString("icon");
            // The icon is saved under files/splashimgs, named from the appname's hashCode with any
            // minus sign dropped: a hash of -123 gives 123.png.
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splashimgs/" + String.valueOf("Tank".hashCode()).replace("-", "") + ".png");
            assertEquals(file.getAbsolutePath(), path);
            // A length of 3 confirms that the whole body was written.
            assertEquals(3, file.length());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void weixinLinksGoToSystem() {
        // A weixin: link returns true and leaves as an ACTION_VIEW intent with the same URI, while
        // an http link returns false so the WebView loads it.
        assertTrue(shadowOf(this.webView).getWebViewClient().shouldOverrideUrlLoading(this.webView, "weixin://wap/pay?x=1"));
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?x=1", intent.getDataString());
        assertFalse(shadowOf(this.webView).getWebViewClient().shouldOverrideUrlLoading(this.webView, "http://games.example/list"));
    }

    @Test
    public void backGoesBackThenNeedsSecondPressToExit() {
        // With history, back calls goBack once.
        shadowOf(this.webView).setCanGoBack(true);
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(this.webView).getGoBackInvocations());

        shadowOf(this.webView).setCanGoBack(false);
        // Keys other than back are not consumed.
        assertFalse(this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // With no history, the first back press only warns. The two presses come back to back, so
        // no time limit between them is checked.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(this.activity.isFinishing());
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(this.activity.isFinishing());
    }
}
