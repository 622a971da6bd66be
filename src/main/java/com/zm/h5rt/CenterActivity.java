/*
 * Hosts a game-center web page in a WebView and turns the page's prefixed JavaScript alerts into
 * game launches. The page URL comes from the launching intent, with a built-in fallback, and
 * start() is the entry point that also marks the activity as SDK-launched. A launch payload is
 * parsed as JSON. When its icon is a web URL, the icon is downloaded on a background thread into
 * app storage, and GameRunnerActivity is then started on the UI thread with the icon rewritten to
 * the local path. WeChat links go to the system, and the back key walks WebView history before
 * closing.
 */
package com.zm.h5rt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zendanix.mljt.mi.R;
import com.zm.h5rt.utils.UpdateUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterActivity extends Activity {
    private static final String MESSAGEPRESTR = "zmsoeasy://";
    private static final String PTAG_SCRORI = "SCRORI";
    private static final String PTAG_URL = "URL";
    private static final String TAG = CenterActivity.class.getSimpleName();
    /**
     * Set by start() and never cleared in this class. Once any launch goes through start(), every
     * instance closes on the first back press past the web history instead of asking for a second
     * press.
     */
    private static boolean isFromSdk = false;
    private Context mContext;
    private WebView mWebView;
    private ProgressBar pb;
    private String url = null;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 until the first
     * such press.
     */
    long exitTime = 0;

    /**
     * Must run after setContentView so the progress bar and WebView can be found. All settings and
     * both clients are installed before loadUrl so the first page already gets them.
     */
    private void initWebView() {
        this.pb = findViewById(R.id.progressbar);
        this.mWebView = findViewById(R.id.zm_webview);
        WebSettings settings = this.mWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setGeolocationEnabled(true);
        this.mWebView.requestFocus();
        this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        this.mWebView.getSettings().setDomStorageEnabled(true);
        // The cache limit is 8388608 bytes, that is 8 × 1024 × 1024.
        this.mWebView.getSettings().setAppCacheMaxSize(8388608L);
        this.mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        this.mWebView.getSettings().setAllowFileAccess(true);
        this.mWebView.getSettings().setAppCacheEnabled(true);
        this.mWebView.setVerticalScrollBarEnabled(true);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        this.mWebView.setWebChromeClient(new WebChromeClient() {
            // The page sends game launch requests as alerts prefixed with "zmsoeasy://"
            @Override
            public boolean onJsAlert(WebView view, String pageUrl, String message, JsResult result) {
                if (message == null || TextUtils.isEmpty(message) || !message.startsWith(MESSAGEPRESTR)) {
                    return super.onJsAlert(view, pageUrl, message, result);
                }
                // Confirming releases the page's alert() call, and returning true below stops the
                // WebView from showing its own dialog.
                result.confirm();
                String payload = message.substring(MESSAGEPRESTR.length());
                if (TextUtils.isEmpty(payload)) {
                    Toast.makeText(CenterActivity.this.mContext, "游戏异常", Toast.LENGTH_LONG).show();
                } else {
                    CenterActivity.this.jumpToGameRunner(payload);
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.e(CenterActivity.TAG, "progress_:" + progress);
                CenterActivity.this.pb.setProgress(progress);
                // The bar is hidden once loading reaches 100 and shown for any lower value, so
                // each new page load brings it back.
                if (progress >= 100) {
                    CenterActivity.this.pb.setVisibility(View.GONE);
                } else {
                    CenterActivity.this.pb.setVisibility(View.VISIBLE);
                }
            }
        });
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String resourceUrl) {
                super.onLoadResource(view, resourceUrl);
                Log.e(CenterActivity.TAG, resourceUrl);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                Log.e(CenterActivity.TAG, "pagefinished =============");
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                super.onPageStarted(view, pageUrl, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                try {
                    // WeChat links are handed to the system
                    if (pageUrl.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                        CenterActivity.this.startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, pageUrl);
            }
        });
        this.mWebView.loadUrl(this.url);
    }

    /**
     * Expects JSON with an object "g" that has a non-null "icon" and an "appname". If "g" or
     * "icon" is absent or null, or the text is not valid JSON, only the error toast is shown. A
     * missing appname throws from getString and ends the same way.
     */
    private void jumpToGameRunner(String params) {
        try {
            final JSONObject paramsObj = new JSONObject(params);
            if (paramsObj.has("g") && !paramsObj.isNull("g")) {
                final JSONObject gameObj = paramsObj.getJSONObject("g");
                if (gameObj.has("icon") && !gameObj.isNull("icon")) {
                    final String icon = gameObj.getString("icon");
                    final String appName = gameObj.getString("appname");
                    // Only icons starting with "http" are fetched; an empty or other icon is
                    // replaced by "" and the game starts at once on this thread.
                    if (!TextUtils.isEmpty(icon) && icon.startsWith("http")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int remaining;
                                // The file is named from the app name's hash with any minus sign
                                // dropped, so a hash of -4521 gives "4521.png". The same app name
                                // always maps to the same file, which lets an earlier download be
                                // reused.
                                String iconFileName = String.valueOf(appName.hashCode()).replace("-", "") + ".png";
                                File dir = new File(CenterActivity.this.mContext.getFilesDir().getAbsolutePath() + "/splashimgs");
                                if (!dir.exists() || dir.isDirectory()) {
                                    dir.deleteOnExit();
                                    dir.mkdirs();
                                }
                                String iconDirPath = dir.getAbsolutePath() + File.separator;
                                File iconFile = new File(iconDirPath + iconFileName);
                                if (!iconFile.exists() || iconFile.isDirectory()) {
                                    // Download the icon in three tries; a count below -1 means every try failed
                                    int attempts = 2;
                                    // Trace when every download fails: attempts 2, 1 and 0 each
                                    // try a download and leave remaining at 1, 0 and -1. At
                                    // attempts -1, remaining becomes -2 and the loop breaks
                                    // without a fourth call. A success on the first try leaves
                                    // remaining at 1.
                                    while (true) {
                                        remaining = attempts - 1;
                                        if (attempts < 0 || UpdateUtil.download(icon, iconDirPath, iconFileName)) {
                                            break;
                                        }
                                        attempts = remaining;
                                    }
                                } else {
                                    // A cached icon counts as success without any download.
                                    remaining = 1;
                                }
                                if (remaining >= -1) {
                                    // Starting the activity is UI work, so the launch is posted
                                    // back to the main thread.
                                    CenterActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                gameObj.put("icon", iconDirPath + iconFileName);
                                                // "g" is stored back as JSON text, not as a nested
                                                // object, so GameRunnerActivity receives it as a
                                                // string inside the outer JSON; the no-download path
                                                // below does the same.
                                                paramsObj.put("g", gameObj.toString());
                                                GameRunnerActivity.start(CenterActivity.this.mContext, paramsObj.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                CenterActivity.this.showGameErr();
                                            }
                                        }
                                    });
                                } else {
                                    CenterActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CenterActivity.this.showGameErr();
                                        }
                                    });
                                }
                            }
                        }).start();
                        return;
                    } else {
                        gameObj.put("icon", "");
                        paramsObj.put("g", gameObj.toString());
                        GameRunnerActivity.start(this.mContext, paramsObj.toString());
                        return;
                    }
                }
            }
            showGameErr();
        } catch (JSONException e) {
            e.printStackTrace();
            showGameErr();
        }
    }

    /**
     * isFromSdk is set even when the URL is empty; in that case only a toast is shown and no
     * activity starts.
     */
    public static void start(Context context, String url) {
        isFromSdk = true;
        Intent intent = new Intent(context, CenterActivity.class);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "启动异常", Toast.LENGTH_LONG).show();
        } else {
            intent.putExtra(PTAG_URL, url);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The no-title request has to come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = this;
        this.url = getIntent().getStringExtra(PTAG_URL);
        if (TextUtils.isEmpty(this.url)) {
            // Used when the intent carries no URL, for example when the activity is launched
            // directly rather than through start().
            this.url = "http://games.example/?sys=android&zmext=&p=demo";
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_center);
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first steps through WebView history. Otherwise, when not SDK-launched, a press more
        // than 2000 ms after the last hint shows the hint and records the time, and a second press
        // within 2000 ms finishes. For example, a hint at 10000 and a press at 11500 gives 1500,
        // so the activity closes. The back key is always consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        } else if (this.mWebView != null && this.mWebView.canGoBack()) {
            this.mWebView.goBack();
        } else if (System.currentTimeMillis() - this.exitTime > 2000 && !isFromSdk) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            this.exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Shared by every failure path of jumpToGameRunner; it must run on the UI thread, so the
     * background download posts it there.
     */
    private void showGameErr() {
        Toast.makeText(this.mContext, "游戏异常", Toast.LENGTH_LONG).show();
    }
}
