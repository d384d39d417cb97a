// Stand-in for the Facebook gaming services' cloud login: on a cloud device the player is signed in to Facebook
// already; init hands the app that session's token (as the current token) and the app then runs in the cloud.
// The session is the one a test sets; without one init fails, as a login that times out.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public final class CloudGameLoginHandler {
    private static volatile AccessToken cloudSession;
    private static volatile boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    /** The player's session on the cloud device; null for none. The app starts over, not yet in the cloud. */
    public static void setCloudSession(AccessToken token) {
        cloudSession = token;
        runningInCloud = false;
        AccessToken.setCurrentAccessToken(null);
    }

    public static boolean isRunningInCloud() {
        return runningInCloud;
    }

    public static AccessToken init(Context context, int timeoutInSec) throws FacebookException {
        AccessToken token = cloudSession;
        if (token == null) {
            throw new FacebookException("Cloud login timed out after " + timeoutInSec + " s");
        }
        AccessToken.setCurrentAccessToken(token);
        runningInCloud = true;
        return token;
    }
}
