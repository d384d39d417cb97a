// Stand-in for Google Play services' sign-in. The device's Google account is the one a test sets; the account
// picker signs in only that account (and fails without one), and a silent sign-in works once the account has signed
// in to the app. Each sign-in gives fresh tokens for the client ids its options name.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class GoogleSignIn {
    private static String deviceAccount;
    private static GoogleSignInOptions pickerOptions;
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** The Google account on the device, null for none; no account has signed in to the app yet. */
    public static synchronized void setDeviceAccount(String accountId) {
        deviceAccount = accountId;
        lastSignedIn = null;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    static synchronized Intent signInIntent(GoogleSignInOptions options) {
        pickerOptions = options;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** @param data the account picker's result, null when it was closed */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || pickerOptions == null) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        if (deviceAccount == null) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_FAILED, "No Google account on the device"));
        }
        lastSignedIn = signIn(pickerOptions.idTokenClientId, pickerOptions.serverAuthClientId);
        pickerOptions = null;
        return Task.forResult(lastSignedIn);
    }

    static synchronized Task<GoogleSignInAccount> silentSignIn(GoogleSignInOptions options) {
        if (lastSignedIn == null || !lastSignedIn.getId().equals(deviceAccount)) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required"));
        }
        lastSignedIn = signIn(options.idTokenClientId, options.serverAuthClientId);
        return Task.forResult(lastSignedIn);
    }

    static synchronized void signOut() {
        lastSignedIn = null;
    }

    private static GoogleSignInAccount signIn(String idTokenClientId, String serverAuthClientId) {
        return new GoogleSignInAccount(deviceAccount,
                idTokenClientId != null ? "id-token:" + idTokenClientId + ":" + UUID.randomUUID() : null,
                serverAuthClientId != null ? "auth-code:" + serverAuthClientId + ":" + UUID.randomUUID() : null);
    }
}
