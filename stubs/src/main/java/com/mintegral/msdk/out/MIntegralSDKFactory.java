// Stand-in for the Mintegral SDK's factory (com.mintegral.msdk.out): hands out the one SDK object.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public final class MIntegralSDKFactory {
    private static final MIntegralSDK sdk = new MIntegralSDK();

    private MIntegralSDKFactory() {
    }

    public static MIntegralSDK getMIntegralSDK() {
        return sdk;
    }
}
