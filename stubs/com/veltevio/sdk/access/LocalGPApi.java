/*
 * Stand-in for the channel SDK (sign-in, payment, player data): not the real service. It signs in
 * a local guest account, asks before exit with a plain dialog, and never takes a payment.
 */
package com.veltevio.sdk.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

class LocalGPApi implements IGPApi {

    private static final String TAG = "LocalGPApi";
    private static final String CHANNEL_NAME = "local";
    /** The billing stand-in's answer: a failure that is neither success (0) nor cancel (4). */
    private static final int PAY_UNPAID = 1;

    private final Activity mActivity;
    private IGPSDKInnerEventObserver mInnerEventObserver;
    private String mUin;
    private String mToken;
    private String mAccountName;

    LocalGPApi(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        mInnerEventObserver = observer;
    }

    @Override
    public void initSdk(Activity activity, String appId, String appKey, IGPSDKInitObsv observer) {
        Log.i(TAG, "initSdk appId=" + appId);
        observer.onInitFinish(new GPSDKInitResult());
    }

    @Override
    public void login(Activity activity, IGPUserObsv observer) {
        mUin = String.valueOf(System.currentTimeMillis());
        mToken = UUID.randomUUID().toString();
        mAccountName = "guest" + mUin;
        observer.onFinish(new GPUserResult());
    }

    @Override
    public String getLoginUin() {
        return mUin;
    }

    @Override
    public String getLoginToken() {
        return mToken;
    }

    @Override
    public String getAccountName() {
        return mAccountName;
    }

    @Override
    public void logout() {
        mUin = null;
        mToken = null;
        mAccountName = null;
        if (mInnerEventObserver != null) {
            mInnerEventObserver.onSdkLogout();
        }
    }

    @Override
    public void exit(final IGPExitObsv observer) {
        new AlertDialog.Builder(mActivity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerExit(observer, 1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerExit(observer, 0);
                    }
                })
                .show();
    }

    private static void answerExit(IGPExitObsv observer, int code) {
        final GPExitResult result = new GPExitResult();
        result.mResultCode = code;
        observer.onExitFinish(result);
    }

    @Override
    public void buy(GPSDKGamePayment payment, IGPPayObsv observer) {
        Log.i(TAG, "buy item=" + payment.mItemId + " price=" + payment.mItemPrice
                + " count=" + payment.mItemCount + " order=" + payment.mSerialNumber);
        final GPPayResult result = new GPPayResult();
        result.mErrCode = PAY_UNPAID;
        observer.onPayFinish(result);
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer) {
        Log.i(TAG, "uploadPlayerInfo type=" + info.mType + " player=" + info.mPlayerId
                + " level=" + info.mGameLevel + " server=" + info.mServerId);
        observer.onUploadFinish(new GPUploadPlayerInfoResult());
    }

    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }
}
