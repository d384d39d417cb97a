// Stand-in for Google Play services' status codes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int DEVELOPER_ERROR = 10;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    protected CommonStatusCodes() {
    }
}
