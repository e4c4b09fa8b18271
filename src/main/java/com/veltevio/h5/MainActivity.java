/*
 * Runs the game's host screen: it shows a full-screen splash with a self-advancing progress bar,
 * obtains the SDK API asynchronously, initialises it with retries, and bridges the web game's
 * login, payment, exit, role-report and channel-name requests to that SDK. Results go back to the
 * game either as message 102 on nativeHandle (login and payment) or as a JSON string passed to
 * callJS (channel name and forced switch-user). mIGPApi and isInit are shared state set by the
 * init callbacks. mIGPApi can be non-null before isInit is true, so login and channel lookup check
 * both flags while the other calls check only the API. A single MainHandler created in onCreate
 * drives both the splash ticks and the init retries.
 */
package com.veltevio.h5;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.veltevio.flplatform.core.IUserSystem;
import com.veltevio.h5.view.SplashLoadingView;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPExitResult;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUploadPlayerInfoResult;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPSDKInnerEventObserver;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;

import java.lang.ref.WeakReference;

import org.egret.launcher.h5.BaseActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IUserSystem {

    // Logic
    private static final int   MSG_DELAY_LOGIN        = 1001;
    /**
     * Evaluates to 1002, which keeps it distinct from MSG_DELAY_LOGIN when MainHandler dispatches
     * on msg.what.
     */
    private static final int   MSG_ADD_SPLASH_PROGRESS = MSG_DELAY_LOGIN + 1;

    // View
    private SplashLoadingView mSplashLoadingView;

    // Handler
    private MainHandler  mainHandler;

    // Gp-Sdk
    private IGPApi       mIGPApi;
    /**
     * Becomes true only when initSdk reports code 0, and nothing shown resets it; mIGPApi is
     * assigned earlier, in the factory callback.
     */
    private boolean      isInit;

    // Debug
    private static final String TAG = "MainActivityGuopan";

    // MainActivity方法区

    /**
     * 显示闪屏
     */
    @Override
    public void onSplashShow() {
        // The view is added straight to the WindowManager rather than to the content layout, so it
        // sits above the game and must later be removed through the same WindowManager.
        mSplashLoadingView = new SplashLoadingView(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.RGB_565;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.type =  WindowManager.LayoutParams.TYPE_APPLICATION;
        params.gravity = Gravity.CENTER;
        getWindowManager().addView(mSplashLoadingView, params);
    }

    /**
     * 加载闪屏进度
     */
    public void onSplashProgress() {
        // Each tick schedules the next one, so this forms a self-sustaining chain. If the view is
        // null when a tick arrives, nothing is rescheduled and the chain ends for good.
        if (null != mSplashLoadingView) {
            final int progress = mSplashLoadingView.getProgress();
            // The bar moves fast and then slow. Starting from 0, it gains 1 every 100 ms until it
            // reaches 80, which takes about 8 s. It then gains 1 per second, so reaching 100 takes
            // another 20 s. At 100 it stops rescheduling.
            if (progress < 80) {
                mSplashLoadingView.setProgress(progress + 1);
                mainHandler.sendEmptyMessageDelayed(MSG_ADD_SPLASH_PROGRESS, 100);
            } else if (progress < 100) {
                mSplashLoadingView.setProgress(progress + 1);
                mainHandler.sendEmptyMessageDelayed(MSG_ADD_SPLASH_PROGRESS, 1000);
            } else {
                mSplashLoadingView.setProgress(100);
            }
        }
    }

    @Override
    public void onSplashFinish() {
        if (null != mSplashLoadingView) {
            // Forcing 100 makes any tick still queued take the final branch and stop the chain.
            // The 100 ms delay lets the full bar be drawn before the view is removed.
            mSplashLoadingView.setProgress(100);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getWindowManager().removeView(mSplashLoadingView);
                        // Nulling the field makes later ticks, and any repeated finish call, skip
                        // the view.
                        mSplashLoadingView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new MainHandler(this);
        // The first progress tick arrives one second after creation; later ticks are paced by
        // onSplashProgress.
        mainHandler.sendEmptyMessageDelayed(MSG_ADD_SPLASH_PROGRESS, 1000);
        onInitSdk();
    }

    private void onInitSdk() {
        Log.i(TAG, "onInitSdk getGPApiForMarshmellow");
        GPApiFactory.getGPApiForMarshmellow(this, new com.veltevio.sdk.access.Callback() {

            @Override
            public void onCallBack(final IGPApi api) {
                Log.i(TAG, "onCallBack IGPApi");
                // The API is stored before initialisation succeeds, so lifecycle forwarding and
                // logout work even while init is still pending or retrying.
                mIGPApi = api;
                api.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {

                    @Deprecated
                    @Override
                    public void onSdkSwitchAccount() {
                    }

                    @Override
                    public void onSdkLogout() {
                        Log.i(TAG, "onSdkLogout");
                        // A logout started from inside the SDK is reported to the game as a
                        // switch-user request through restart.
                        restart();
                    }
                });

                final IGPSDKInitObsv self = new IGPSDKInitObsv() {

                    @Override
                    public void onInitFinish(GPSDKInitResult result) {
                        int code = result.mInitErrCode;
                        Log.i(TAG, "onInitFinish code=" + code);
                        // Code 3 neither marks the SDK ready nor schedules a retry, so isInit
                        // stays false. Any other non-zero code retries after 5 s with this same
                        // observer, which repeats every 5 s until 0 or 3 comes back.
                        if (0 == code) {
                            isInit = true;
                            postGetChannelName();
                        } else if (3 == code) {
                            // SDK 将引导更新，不按失败处理
                            Log.w(TAG, "GPInitErrorCodeNeedUpdate — SDK 将引导更新，不按失败处理");
                        } else {
                            // 初始化失败，5 秒后重试
                            final IGPSDKInitObsv obsv = this;
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    api.initSdk(MainActivity.this, BuildConfig.GP_GUOPAN_APP_ID, BuildConfig.GP_GUOPAN_APP_KEY, obsv);
                                }
                            }, 5000);
                        }
                    }
                };
                api.initSdk(MainActivity.this, BuildConfig.GP_GUOPAN_APP_ID, BuildConfig.GP_GUOPAN_APP_KEY, self);
            }
        });
    }

    /**
     * Posting defers the lookup to the handler's looper, which is the main thread because
     * MainHandler is created in onCreate.
     */
    private void postGetChannelName() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                getChannelName();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is consumed, so one press asks once. The matching
        // ACTION_UP still reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onExitGameDialog();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // IUserSystem方法区

    @Override
    public void onExitGameDialog() {
        if (null != mIGPApi) {
            mIGPApi.exit(new IGPExitObsv() {
                @Override
                public void onExitFinish(GPExitResult result) {
                    // Only result code 1 ends the game; any other result leaves it running.
                    if (result.mResultCode == 1) {
                        MainActivity.this.onFinallyExitGame();
                    }
                }
            });
        }
    }

    @Override
    public void onGoLogin() {
        // Login is ignored until init has succeeded, and the game gets no reply in that case.
        if (null != mIGPApi && isInit) {
            mIGPApi.login(MainActivity.this, new IGPUserObsv() {
                @Override
                public void onFinish(GPUserResult result) {
                    // A non-zero error code sends nothing back to the game.
                    if (0 == result.mErrCode) {
                        JSONObject returnJson = new JSONObject();
                        try {
                            returnJson.put("method", "loginCB");
                            returnJson.put("game_uin", mIGPApi.getLoginUin());
                            returnJson.put("verify_token", mIGPApi.getLoginToken());
                            returnJson.put("username", mIGPApi.getAccountName());
                            // login_ext is sent as a nested object when mExt parses as JSON, for
                            // example "{\"a\":1}". Otherwise it is sent as the raw string, for
                            // example "abc", or as "" when mExt is null or empty.
                            if (result.mExt != null && result.mExt.length() > 0) {
                                try {
                                    JSONObject extJson = new JSONObject(result.mExt);
                                    returnJson.put("login_ext", extJson);
                                } catch (final JSONException e) {
                                    returnJson.put("login_ext", result.mExt);
                                }
                            } else {
                                returnJson.put("login_ext", "");
                            }
                        } catch (final JSONException e) {
                            // If a put fails, the partly filled JSON is still sent below.
                            e.printStackTrace();
                        }

                        final Message message = Message.obtain();
                        message.what = 102;
                        message.obj = returnJson.toString();
                        nativeHandle.sendMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void onGoLogout() {
        if (null != mIGPApi) {
            mIGPApi.logout();
        }
    }

    @Override
    public void onGoSwitchUser() {
        if (null != mIGPApi) {
            // Logout and a new login are issued back to back. The login still needs isInit, so
            // before init succeeds only the logout happens.
            mIGPApi.logout();
            onGoLogin();
        }
    }

    @Override
    public void openX7Shop(String serverId) {
        Log.i(TAG, "openX7Shop");
        XiaoqiShopUtil.openX7Shop(serverId);
    }

    @Override
    public void onGoPurchase(JSONObject json) {
        if (null != mIGPApi) {
            try {
                final GPSDKGamePayment payment = new GPSDKGamePayment();
                payment.mItemName = json.optString("itemName");
                payment.mPaymentDes = json.optString("itemDesc", payment.mItemName);
                // The price is read as a string and then parsed, so "6" becomes 6.0. A non-numeric
                // value throws, and the outer catch shows the toast without calling buy.
                payment.mItemPrice = Float.parseFloat(json.optString("itemPrice", "0"));
                // The original price defaults to the parsed price when the key is absent.
                payment.mItemOrigPrice = (float) json.optDouble("itemOriginPrice", payment.mItemPrice);
                // goodsId takes precedence; itemId is used only when goodsId is missing.
                payment.mItemId = json.optString("goodsId", json.optString("itemId"));
                payment.mItemCount = json.optInt("count", 1); // 游戏介质数量
                payment.mSerialNumber = json.optString("orderId");
                payment.mCurrentActivity = MainActivity.this;
                payment.mReserved = json.optString("reserved");

                // 角色信息：用户id
                payment.mPlayerId = json.optString("playerId");
                // 角色信息：用户昵称
                payment.mPlayerNickName = json.optString("name");
                // 区服信息：区服 id
                payment.mServerId = json.optString("serverId");
                // 区服信息：区服名称
                payment.mServerName = json.optString("serverName");
                // 游戏与正常货币汇率
                payment.mRate = (float) json.optDouble("rate", 10);

                mIGPApi.buy(payment, new IGPPayObsv() {
                    @Override
                    public void onPayFinish(GPPayResult result) {
                        JSONObject returnJson = new JSONObject();
                        try {
                            returnJson.put("method", "buyCB");
                            // The game sees payResult 0 for success and 1 for anything else. Error
                            // code 4 adds the "pay cancel" message, and every other failure adds
                            // "pay failed".
                            if (result.mErrCode == 0) {
                                returnJson.put("payResult", 0);
                            } else {
                                returnJson.put("payResult", 1);
                                if (result.mErrCode == 4) {
                                    returnJson.put("payResultMsg", "pay cancel");
                                } else {
                                    returnJson.put("payResultMsg", "pay failed");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        final Message message = Message.obtain();
                        message.what = 102;
                        message.obj = returnJson.toString();
                        nativeHandle.sendMessage(message);
                    }
                });

            } catch (Exception e) {
                showToast("支付异常");
                Log.e(TAG, "onGoPurchase", e);
            }
        }
    }

    @Override
    public void invokeLog(JSONObject param) {
        if (null != mIGPApi) {
            Log.i(TAG, "invokeLog " + param.toString());
            final GPSDKPlayerInfo gpapiRoleInfo = new GPSDKPlayerInfo();
            gpapiRoleInfo.mType = -1;
            final String type = param.optString("type");
            // Only the three listed event types map to an SDK type. Any other type leaves -1, so
            // nothing is uploaded.
            switch (type) {
                case "PlayerLevelUp":
                    gpapiRoleInfo.mType = 101;
                    break;
                case "CreateRole":
                    gpapiRoleInfo.mType = 102;
                    break;
                case "EnterMain":
                    gpapiRoleInfo.mType = 100;
                    break;
                default:
                    break;
            }

            if (-1 != gpapiRoleInfo.mType) {
                // optInt yields 0 for missing or non-numeric values, so level and vipLevel become
                // "0". roleId is passed on as given, or as "0" when missing.
                gpapiRoleInfo.mGameLevel = String.valueOf(param.optInt("level"));
                gpapiRoleInfo.mPlayerId = param.optString("roleId", "0");
                gpapiRoleInfo.mPlayerNickName = param.optString("playerName");
                gpapiRoleInfo.mServerId = param.optString("serverId");
                gpapiRoleInfo.mServerName = param.optString("serverName");
                gpapiRoleInfo.mPartyName = param.optString("guildName");
                gpapiRoleInfo.mGameVipLevel = String.valueOf(param.optInt("vipLevel"));
                // optDouble returns NaN when "money" is missing or not numeric, and the cast keeps
                // it as NaN.
                gpapiRoleInfo.mBalance = (float) param.optDouble("money");
                try {
                    final JSONObject extJson = new JSONObject();
                    // A missing or non-numeric fightCap becomes "0", because optInt defaults to 0.
                    extJson.put("fighting_power", String.valueOf(param.optInt("fightCap")));
                    gpapiRoleInfo.mExt = extJson.toString();
                } catch (JSONException e) {
                    gpapiRoleInfo.mExt = "";
                }
                // The upload result is only logged and is never reported to the game.
                mIGPApi.uploadPlayerInfo(gpapiRoleInfo, new IGPUploadPlayerInfoObsv() {
                    @Override
                    public void onUploadFinish(GPUploadPlayerInfoResult result) {
                        if (result != null) {
                            Log.i(TAG, "uploadPlayerInfo result=" + result.mResultCode);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onShowTool(JSONObject param) {

    }

    @Override
    public void restart() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Asks the JS side to run its switch-user flow; it is reached from the SDK's own
            // logout event.
            jsonObject.put("method", "onGoSwitchUser");
            callJS(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void copyToClipBoard(String txt) {
        final ClipboardManager manager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        manager.setText(txt);
    }

    @Override
    public void getChannelName() {
        if (mIGPApi != null && isInit) {
            try {
                String channelName = mIGPApi.getChannelName();
                JSONObject returnJson = new JSONObject();
                returnJson.put("method", "getChannelName");
                // A null channel name is sent as an empty string, so the JS side always receives a
                // string field.
                returnJson.put("channelName", null == channelName ? "" : channelName);
                callJS(returnJson.toString());
            } catch (Exception e) {
                Log.e(TAG, "getChannelName", e);
            }
        }
    }

    /**
     * an easy way to show toast
     */
    public void showToast(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

    }

    // Activity官方方法区

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mIGPApi) {
            // Results are handed to the SDK first, so its own activity flows can complete before
            // the base class handles them.
            mIGPApi.onActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (null != mIGPApi) {
            mIGPApi.onResume(this);
        }
        Log.i(TAG, "onResume done");
    }

    @Override
    protected void onPause() {
        if (null != mIGPApi) {
            mIGPApi.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != mIGPApi) {
            mIGPApi.onDestroy(this);
        }
        // Drops a pending init retry and splash tick, so neither runs on the destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Holds the activity only weakly, so queued delayed messages do not keep a finished activity
     * alive. Once the activity has been collected, arriving messages are dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        MainHandler(final MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_DELAY_LOGIN triggers a login attempt, which is still subject to the isInit check
            // in onGoLogin.
            if (null != mActivity.get()) {
                final MainActivity activity = mActivity.get();
                switch (msg.what) {
                case MSG_DELAY_LOGIN: {
                    activity.onGoLogin();
                    break;
                }
                case MSG_ADD_SPLASH_PROGRESS: {
                    activity.onSplashProgress();
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
}
