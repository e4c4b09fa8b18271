/*
 * Runs MainActivity under Robolectric and checks the shell from the page's side. Tests post JSON
 * through the WebView's JavaScript interface, run the main looper so that queued handler work
 * happens, then read the last script the WebView evaluated to see what the page was told. Most
 * tests use LocalGPApi, which GPApiFactory hands out. Tests built on launchWithMockSdk swap in a
 * Mockito mock and drive its observers by hand, so that timing and error codes can be chosen. The
 * splash is found among window-manager views, and fake looper time paces its schedule.
 */
package com.veltevio.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veltevio.h5.view.SplashLoadingView;
import com.veltevio.sdk.access.Callback;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUserObsv;

import java.time.Duration;
import java.util.List;

import org.egret.launcher.h5.BaseActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that tests can drive later lifecycle steps (pause, stop, destroy) after setup.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Set only by launchWithMockSdk; it stays null in tests that run on LocalGPApi.
     */
    private IGPApi api;

    /** Starts the app as the launcher does: the package's launch intent, resolved by the package manager. */
    private void launch() throws Exception {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        final String name = pm.resolveActivity(intent, 0).activityInfo.name;
        // setup() runs create, start and resume, so the page load, the splash and the SDK start-up
        // of onCreate have all happened by the time launch returns.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        activity = (MainActivity) controller.get();
        // onCreate sets the WebView as the activity's whole content, so it is the first child of
        // the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Launches with a mocked SDK behind GPApiFactory, and gives the init observer that MainActivity handed it. */
    private IGPSDKInitObsv launchWithMockSdk() throws Exception {
        api = mock(IGPApi.class);
        // The static mock is live only inside this block. launch must therefore run here, so that
        // the factory call in onCreate gets the mock. Later verify calls still work because the
        // activity keeps the api it was handed.
        try (MockedStatic<GPApiFactory> factory = mockStatic(GPApiFactory.class)) {
            factory.when(() -> GPApiFactory.getGPApiForMarshmellow(any(), any())).thenAnswer(call -> {
                // Hands the mock to the activity's callback at once, while onCreate is still
                // running.
                call.<Callback>getArgument(1).onCallBack(api);
                return null;
            });
            launch();
        }
        // The mock's initSdk does nothing, so init never finishes unless a test calls onInitFinish
        // on the captured observer.
        final ArgumentCaptor<IGPSDKInitObsv> init = ArgumentCaptor.forClass(IGPSDKInitObsv.class);
        verify(api).initSdk(eq(activity), eq(BuildConfig.GP_GUOPAN_APP_ID), eq(BuildConfig.GP_GUOPAN_APP_KEY), init.capture());
        return init.getValue();
    }

    private static GPSDKInitResult initResult(int code) {
        final GPSDKInitResult result = new GPSDKInitResult();
        result.mInitErrCode = code;
        return result;
    }

    /** The page calls the shell through its JavaScript interface. */
    private void page(String json) {
        ((BaseActivity.PageBridge) shadowOf(webView).getJavascriptInterface(BaseActivity.JS_INTERFACE)).postMessage(json);
        // postMessage only queues a handler message. Idling the paused main looper runs the
        // dispatch and anything it posts, including replies to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null until something has been evaluated in the WebView.
     */
    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The JSON text of the last call of the page's function. */
    private JSONObject toPage() throws JSONException {
        final String js = lastJs();
        final String call = BaseActivity.JS_FUNCTION + "(";
        // Fails, with the script itself as the message, when the last script is not a single call
        // of the page function.
        assertTrue(js, js.startsWith(call) && js.endsWith(")"));
        // The argument is a quoted JSON string, so it is unquoted by parsing it as a one-element
        // array. The text between the parentheses becomes the array's only string, which is then
        // parsed as the reply object.
        return new JSONObject(new JSONArray("[" + js.substring(call.length(), js.length() - 1) + "]").getString(0));
    }

    private SplashLoadingView splash() {
        // The splash is attached as its own window, not inside the activity's content, so it is
        // looked up among the views added to the window manager. The method returns null once the
        // splash has been removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof SplashLoadingView) {
                return (SplashLoadingView) view;
            }
        }
        return null;
    }

    private static void idleFor(long millis) {
        // Advances the fake clock of the paused main looper and runs every task that falls due
        // within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsSplashAndSendsChannelName() throws Exception {
        launch();
        assertEquals(BuildConfig.APPLICATION_ID, activity.getPackageName());
        assertNotNull(splash());
        // The page has posted nothing here, so this reply comes from launch alone. Comparing whole
        // strings relies on the JSONObject keeping its keys in insertion order.
        assertEquals("{\"method\":\"getChannelName\",\"channelName\":\"local\"}", toPage().toString());
    }

    @Test
    public void splashProgressFollowsSchedule() throws Exception {
        launch();
        // The checkpoints fix the schedule. The value is 1 at 1 s, then rises 79 more points in
        // 7.9 s (one per 100 ms) to 80 at 8.9 s. After that it rises one point per second, giving
        // 81 at 9.9 s and 100 at 28.9 s, and it holds there.
        assertEquals(0, splash().getProgress());
        idleFor(1000);
        assertEquals(1, splash().getProgress());
        idleFor(7900);
        assertEquals(80, splash().getProgress());
        idleFor(1000);
        assertEquals(81, splash().getProgress());
        idleFor(19000);
        assertEquals(100, splash().getProgress());
        idleFor(10000);
        assertEquals(100, splash().getProgress());
    }

    @Test
    public void pageLoadFinishesSplash() throws Exception {
        launch();
        final SplashLoadingView splash = splash();
        // Calls the WebViewClient that BaseActivity's onCreate installed, as though the page had
        // finished loading, without loading anything.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BaseActivity.GAME_URL);
        assertEquals(100, splash.getProgress());
        // Idling 99 ms and then 1 ms pins the removal at exactly 100 ms after the load: one
        // millisecond earlier, the splash is still attached.
        idleFor(99);
        assertNotNull(splash());
        idleFor(1);
        assertEquals(null, splash());
    }

    @Test
    public void backKeyExitsOnlyOnConfirm() throws Exception {
        launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each back press opens a new dialog, so getLatestAlertDialog picks the one just shown.
        // The negative button leaves the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The exit answer may be delivered through the main looper, so the looper is idled before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginSendsAccount() throws Exception {
        launch();
        page("{\"method\":\"onGoLogin\"}");
        final JSONObject login = toPage();
        assertEquals("loginCB", login.getString("method"));
        // LocalGPApi builds the uin from the clock, the token from a random UUID and the name from
        // the uin, so only non-emptiness is stable across runs.
        assertFalse(login.getString("game_uin").isEmpty());
        assertFalse(login.getString("verify_token").isEmpty());
        assertFalse(login.getString("username").isEmpty());
        // LocalGPApi's login result carries no ext, and a missing ext reaches the page as an empty
        // string.
        assertEquals("", login.getString("login_ext"));
    }

    @Test
    public void logoutAsksPageToSwitchUser() throws Exception {
        launch();
        page("{\"method\":\"onGoLogout\"}");
        // The page's logout is answered with an onGoSwitchUser call that carries no other keys.
        assertEquals("{\"method\":\"onGoSwitchUser\"}", toPage().toString());
    }

    @Test
    public void switchUserLogsInAgain() throws Exception {
        launch();
        page("{\"method\":\"onGoLogin\"}");
        final String firstToken = toPage().getString("verify_token");
        page("{\"method\":\"onGoSwitchUser\"}");
        assertEquals("loginCB", toPage().getString("method"));
        // toPage reads the last script without consuming it, so both reads see the same reply. The
        // token differs because each LocalGPApi login draws a new UUID.
        assertNotEquals(firstToken, toPage().getString("verify_token"));
    }

    @Test
    public void purchaseIsUnpaidAndBadPriceBuysNothing() throws Exception {
        launch();
        page("{\"method\":\"onGoPurchase\",\"itemName\":\"gems\",\"itemPrice\":\"6\",\"goodsId\":\"g1\",\"orderId\":\"o1\"}");
        final JSONObject buy = toPage();
        assertEquals("buyCB", buy.getString("method"));
        // LocalGPApi answers every buy with error code 1, which reaches the page as payResult 1
        // with the failure message.
        assertEquals(1, buy.getInt("payResult"));
        assertEquals("pay failed", buy.getString("payResultMsg"));

        final String before = lastJs();
        // A price that does not parse as a number produces a toast, and no reply reaches the page,
        // so the last script is unchanged.
        page("{\"method\":\"onGoPurchase\",\"itemName\":\"gems\",\"itemPrice\":\"six\"}");
        assertEquals("支付异常", ShadowToast.getTextOfLatestToast());
        assertEquals(before, lastJs());
    }

    @Test
    public void playerDataUploadsKnownTypes() throws Exception {
        launch();
        page("{\"method\":\"invokeLog\",\"type\":\"PlayerLevelUp\",\"roleId\":7,\"level\":12}");
        page("{\"method\":\"invokeLog\",\"type\":\"CreateRole\",\"roleId\":7}");
        page("{\"method\":\"invokeLog\",\"type\":\"EnterMain\",\"roleId\":7}");
        page("{\"method\":\"invokeLog\",\"type\":\"Chat\",\"roleId\":7}");
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LocalGPApi");
        final StringBuilder types = new StringBuilder();
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith("uploadPlayerInfo")) {
                // Keeps only the number after type= plus a space: a line beginning
                // uploadPlayerInfo type=101 player=7 becomes "101 ".
                types.append(item.msg.replaceAll(".*type=(-?\\d+).*", "$1 "));
            }
        }
        // PlayerLevelUp, CreateRole and EnterMain map to 101, 102 and 100, in call order. Chat
        // produces no upload line at all.
        assertEquals("101 102 100 ", types.toString());
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        launch();
        page("{\"method\":\"copyToClipBoard\",\"txt\":\"invite-42\"}");
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getText().toString());
    }

    @Test
    public void pageGetsChannelName() throws Exception {
        launch();
        page("{\"method\":\"onGoLogin\"}");
        page("{\"method\":\"getChannelName\"}");
        // The check reads only the last evaluated script, so it sees the getChannelName reply and
        // not the earlier loginCB.
        assertEquals("local", toPage().getString("channelName"));
    }

    @Test
    public void openX7ShopReachesShopWithServerId() throws Exception {
        launch();
        page("{\"method\":\"openX7Shop\",\"serverId\":\"s9\"}");
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XiaoqiShopUtil");
        // Only the newest entry under the tag is checked, so earlier shop log lines do not affect
        // the result.
        assertEquals("openX7Shop serverId=s9", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void lifecycleReachesSdk() throws Exception {
        launchWithMockSdk();
        // onResume has already been called during the setup inside launchWithMockSdk.
        verify(api).onResume(activity);
        final Intent request = new Intent("pick");
        activity.startActivityForResult(request, 7);
        // Delivers the result through the activity's own onActivityResult. The SDK must receive
        // the same request code, result code and null data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        verify(api).onActivityResult(activity, 7, Activity.RESULT_OK, null);
        controller.pause();
        verify(api).onPause(activity);
        controller.stop().destroy();
        verify(api).onDestroy(activity);
    }

    @Test
    public void failedInitIsRetriedButNeedUpdateIsNot() throws Exception {
        final IGPSDKInitObsv init = launchWithMockSdk();
        // Error code 1 leads to a retry: the second initSdk call comes exactly 5000 ms later, not
        // at 4999 ms.
        init.onInitFinish(initResult(1));
        idleFor(4999);
        verify(api, times(1)).initSdk(any(), any(), any(), any());
        idleFor(1);
        verify(api, times(2)).initSdk(any(), any(), any(), any());
        // Code 3 on the retry ends retrying: there is still no third call after 10 s more.
        init.onInitFinish(initResult(3));
        idleFor(10000);
        verify(api, times(2)).initSdk(any(), any(), any(), any());
        page("{\"method\":\"onGoLogin\"}");
        page("{\"method\":\"getChannelName\"}");
        verify(api, never()).login(any(), any());
        // With init never successful, login does not reach the SDK and neither page call evaluates
        // any script. The null also shows that launch sent nothing, since the mock never finished
        // init.
        assertEquals(null, lastJs());
    }

    @Test
    public void loginResultsReachPageOnlyOnSuccess() throws Exception {
        // The test reports init success itself, then idles so that any work it posts runs before
        // the login.
        launchWithMockSdk().onInitFinish(initResult(0));
        shadowOf(Looper.getMainLooper()).idle();
        page("{\"method\":\"onGoLogin\"}");
        final ArgumentCaptor<IGPUserObsv> login = ArgumentCaptor.forClass(IGPUserObsv.class);
        verify(api).login(eq(activity), login.capture());

        final String before = lastJs();
        final GPUserResult result = new GPUserResult();
        result.mErrCode = 1;
        login.getValue().onFinish(result);
        shadowOf(Looper.getMainLooper()).idle();
        // A login error leaves the page untouched: the last script is unchanged.
        assertEquals(before, lastJs());

        result.mErrCode = 0;
        result.mExt = "{\"vip\":3}";
        login.getValue().onFinish(result);
        shadowOf(Looper.getMainLooper()).idle();
        // An ext that parses as a JSON object is sent as a nested object. Any other ext text, as
        // the next step shows, is sent as a plain string.
        assertEquals(3, toPage().getJSONObject("login_ext").getInt("vip"));

        result.mExt = "plain";
        login.getValue().onFinish(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plain", toPage().getString("login_ext"));
    }

    @Test
    public void paidAndCancelledPurchasesReachPage() throws Exception {
        launchWithMockSdk();
        // Init is never finished in this test, yet the purchase still reaches the SDK's buy.
        page("{\"method\":\"onGoPurchase\",\"itemName\":\"gems\",\"itemPrice\":\"6\"}");
        final ArgumentCaptor<IGPPayObsv> pay = ArgumentCaptor.forClass(IGPPayObsv.class);
        verify(api).buy(any(), pay.capture());

        final GPPayResult result = new GPPayResult();
        pay.getValue().onPayFinish(result);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh result has error code 0, which is answered as payResult 0 with no message key.
        assertEquals("{\"method\":\"buyCB\",\"payResult\":0}", toPage().toString());
        result.mErrCode = 4;
        pay.getValue().onPayFinish(result);
        shadowOf(Looper.getMainLooper()).idle();
        // Error code 4 is reported to the page with its own cancel message.
        assertEquals("pay cancel", toPage().getString("payResultMsg"));
    }
}
