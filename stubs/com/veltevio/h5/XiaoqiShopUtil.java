/*
 * Stand-in for the X7 shop, a store service that this build does not have. It only logs what it
 * was asked for.
 */
package com.veltevio.h5;

import android.util.Log;

public class XiaoqiShopUtil {

    private static final String TAG = "XiaoqiShopUtil";

    public static void openX7Shop(String serverId) {
        Log.i(TAG, "openX7Shop serverId=" + serverId);
    }
}
