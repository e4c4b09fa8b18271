/* Stand-in for the channel SDK (sign-in, payment, player data): not the real service. */
package com.veltevio.sdk.access;

public class GPSDKInitResult {
    public int mInitErrCode;
}
