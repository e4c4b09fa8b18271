/*
 * Stand-in for the game launcher's activity: it hosts the game page in a WebView and carries
 * messages both ways. The page calls NativeBridge.postMessage(json) with
 * {"method": <IUserSystem method>, …}; the shell answers through the page function
 * nativeCallback(json).
 */
package org.egret.launcher.h5;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltevio.flplatform.core.IUserSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    /** The game's page, which this source does not hold: it goes in src/main/assets/game/. */
    public static final String GAME_URL = "file:///android_asset/game/index.html";
    public static final String JS_INTERFACE = "NativeBridge";
    public static final String JS_FUNCTION = "nativeCallback";

    private static final String TAG = "BaseActivity";
    private static final int MSG_PAGE_CALL = 101;
    private static final int MSG_CALL_JS = 102;

    private WebView mWebView;

    /** Message 102 carries a JSON text for the page; 101 a call from the page. */
    protected final Handler nativeHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CALL_JS) {
                callJS((String) msg.obj);
            } else if (msg.what == MSG_PAGE_CALL) {
                onPageCall((String) msg.obj);
            }
        }
    };

    /** The page's side of the bridge. It runs on the WebView's thread. */
    public class PageBridge {
        @JavascriptInterface
        public void postMessage(String json) {
            nativeHandle.obtainMessage(MSG_PAGE_CALL, json).sendToTarget();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PageBridge(), JS_INTERFACE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onSplashFinish();
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(GAME_URL);
        onSplashShow();
    }

    public void onSplashShow() {
    }

    public void onSplashFinish() {
    }

    public void callJS(String json) {
        mWebView.evaluateJavascript(JS_FUNCTION + "(" + JSONObject.quote(json) + ")", null);
    }

    public void onFinallyExitGame() {
        finish();
    }

    private void onPageCall(String text) {
        final IUserSystem system = (IUserSystem) this;
        try {
            final JSONObject json = new JSONObject(text);
            switch (json.optString("method")) {
                case "onExitGameDialog":
                    system.onExitGameDialog();
                    break;
                case "onGoLogin":
                    system.onGoLogin();
                    break;
                case "onGoLogout":
                    system.onGoLogout();
                    break;
                case "onGoSwitchUser":
                    system.onGoSwitchUser();
                    break;
                case "openX7Shop":
                    system.openX7Shop(json.optString("serverId"));
                    break;
                case "onGoPurchase":
                    system.onGoPurchase(json);
                    break;
                case "invokeLog":
                    system.invokeLog(json);
                    break;
                case "onShowTool":
                    system.onShowTool(json);
                    break;
                case "restart":
                    system.restart();
                    break;
                case "copyToClipBoard":
                    system.copyToClipBoard(json.optString("txt"));
                    break;
                case "getChannelName":
                    system.getChannelName();
                    break;
                default:
                    Log.w(TAG, "unknown page call " + text);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "page call " + text, e);
        }
    }
}
