// Stand-in for Samsung IAP 6: the error of a call (code 0 is none, 1 is cancelled by the user).
package com.samsung.android.sdk.iap.lib.vo;

public final class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "ErrorVo{" + errorCode + ", " + errorString + "}";
    }
}
