/* Stand-in for the channel SDK (sign-in, payment, player data): not the real service. */
package com.veltevio.sdk.access;

import android.app.Activity;

public class GPApiFactory {

    /** Hands the callback the stand-in API at once. */
    public static void getGPApiForMarshmellow(Activity activity, Callback callback) {
        callback.onCallBack(new LocalGPApi(activity));
    }
}
