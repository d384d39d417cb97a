/*
 * Factory for the MRGSError values the COPPA flow reports. Each method pairs one of six fixed
 * integer codes with a message. The class is not itself a Throwable and cannot be instantiated.
 */
package ru.pelraro.mrgservice.coppa;

import ru.pelraro.mrgservice.MRGSError;

public final class MRGSCOPPAException {
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 1;
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_APP_ID_NOT_SET = 3;
    public static final int ERROR_CODE_NETWORK = 4;
    public static final int ERROR_CODE_USER_CLOSED = 5;

    /**
     * The private constructor keeps this a holder of static factories only.
     */
    private MRGSCOPPAException() {
    }

    public static MRGSError unknownError() {
        return new MRGSError(ERROR_CODE_UNKNOWN, "Unknown error");
    }

    public static MRGSError activityNotFound() {
        return new MRGSError(ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null");
    }

    public static MRGSError fileNotFound(String file) {
        return new MRGSError(ERROR_CODE_FILE_NOT_FOUND, "Failed to find specified file - " + file);
    }

    public static MRGSError appIdNotSet() {
        return new MRGSError(ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set");
    }

    /**
     * The caller's text becomes the message unchanged, with no prefix, unlike fileNotFound which
     * prepends its own wording.
     */
    public static MRGSError networkError(String e) {
        return new MRGSError(ERROR_CODE_NETWORK, e);
    }

    public static MRGSError userClosed() {
        return new MRGSError(ERROR_CODE_USER_CLOSED, "User closed the COPPA dialog");
    }

}
