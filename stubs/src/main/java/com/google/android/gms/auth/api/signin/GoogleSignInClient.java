// Stand-in for Google Play services' sign-in client of an app.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Signs in without UI: only an account that signed in to the app before and is still on the device. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.silentSignIn(options);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Task.forResult(null);
    }

    /** The account picker; its result goes to {@link GoogleSignIn#getSignedInAccountFromIntent}. */
    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }
}
