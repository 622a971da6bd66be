/*
 * Hosts the HTML5 game in a WebView, with a splash and optional icon shown until the first page
 * load finishes, and only then starts MZSDK with this activity as its listener. The page calls the
 * SDK through the "zmsdk" bridge, whose methods hop onto the UI thread. Results come back through
 * callPage, which loads a javascript: URL that calls a global function on the page. The back key
 * is routed to the SDK's exit.
 */
package com.zm.h5rt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.evletix.mzsdk.InitResult;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.MZSDKListener;
import com.evletix.mzsdk.PayParams;
import com.evletix.mzsdk.PayResult;
import com.zendanix.mljt.mi.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRunnerActivity extends Activity implements MZSDKListener {
    private static final String PTAG_PARAMS = "PARAMS";
    private WebView mWebView;
    private View splash;

    /** params holds "g", the game object as a JSON string, with its url and icon. */
    public static void start(Context context, String params) {
        Intent intent = new Intent(context, GameRunnerActivity.class);
        intent.putExtra(PTAG_PARAMS, params);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.activity_game_runner);
        this.splash = findViewById(R.id.splashscreen);
        this.mWebView = findViewById(R.id.webView1);
        JSONObject gameObj;
        try {
            // The extra is parsed in two steps: getString("g") returns the game as JSON text, and
            // that text is parsed again; if "g" holds an object, getString turns it back into JSON
            // text, so both forms work. A missing "g" or broken JSON lands in the catch.
            gameObj = new JSONObject(new JSONObject(getIntent().getStringExtra(PTAG_PARAMS)).getString("g"));
        } catch (JSONException e) {
            // On a bad payload the activity closes before the WebView is set up.
            Toast.makeText(this, "游戏异常", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // An empty or absent icon leaves the layout's own start_icon image; any other value is
        // read as a local file path.
        String icon = gameObj.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            ((ImageView) findViewById(R.id.start_icon)).setImageURI(Uri.fromFile(new File(icon)));
        }
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches PageBridge as window.zmsdk, and only its @JavascriptInterface methods
        // are visible there.
        this.mWebView.addJavascriptInterface(new PageBridge(), "zmsdk");
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                // The first load ends the splash and starts the SDK, whose results the page now receives
                if (GameRunnerActivity.this.splash.getVisibility() == View.VISIBLE) {
                    GameRunnerActivity.this.splash.setVisibility(View.GONE);
                    MZSDK.getInstance().init(GameRunnerActivity.this, GameRunnerActivity.this);
                }
            }
        });
        // A missing url gives an empty string.
        this.mWebView.loadUrl(gameObj.optString("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is always consumed and handed to MZSDK.exit; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MZSDK.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * The args must already be valid JavaScript, which is why the callers quote them. For example,
     * onPaySuccess with {"productId":"p-9"} loads javascript:onPaySuccess({"productId":"p-9"}).
     */
    private void callPage(String function, String args) {
        this.mWebView.loadUrl("javascript:" + function + "(" + args + ")");
    }

    @Override
    public void onInitSuccess(InitResult result) {
        // String.valueOf gives the bare literal, so the page gets javascript:onInitSuccess(true).
        callPage("onInitSuccess", String.valueOf(result.isSuccess()));
    }

    @Override
    public void onLoginSuccess(String token) {
        // JSONObject.quote wraps the token in double quotes and escapes quotes, backslashes and
        // control characters, which makes it a valid JavaScript string literal.
        callPage("onLoginSuccess", JSONObject.quote(token));
    }

    @Override
    public void onLoginFail(int code, String msg) {
        // The code goes in as a bare number: code 5 with msg "x" gives onLoginFail(5,"x").
        callPage("onLoginFail", code + "," + JSONObject.quote(msg));
    }

    @Override
    public void onPaySuccess(PayResult result) {
        // put with a null value removes the key, so an unset PayResult field is simply missing
        // from the object the page receives.
        JSONObject json = new JSONObject();
        try {
            json.put("productId", result.getProductID());
            json.put("productName", result.getProductName());
            json.put("extension", result.getExtension());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is a JavaScript object literal, so the page receives an object, not a
        // string.
        callPage("onPaySuccess", json.toString());
    }

    @Override
    public void onPayFail(int code, String msg) {
        callPage("onPayFail", code + "," + JSONObject.quote(msg));
    }

    /** The page's calls into the SDK; on a device they arrive off the UI thread. */
    public class PageBridge {
        @JavascriptInterface
        public void login() {
            // The bridge method returns at once, and the SDK call runs later on the UI thread,
            // where MZSDK and the WebView are used.
            runOnUiThread(() -> MZSDK.getInstance().login());
        }

        @JavascriptInterface
        public void pay(String order) {
            runOnUiThread(() -> {
                try {
                    // Only a JSON syntax error is caught here, and it answers at once with
                    // onPayFail(11, "bad order"). Fields are not checked, so a missing one reaches
                    // the channel as 0 or "".
                    MZSDK.getInstance().pay(new PayParams(new JSONObject(order)));
                } catch (JSONException e) {
                    onPayFail(11, "bad order");
                }
            });
        }

        @JavascriptInterface
        public void exit() {
            runOnUiThread(() -> MZSDK.getInstance().exit());
        }
    }
}
