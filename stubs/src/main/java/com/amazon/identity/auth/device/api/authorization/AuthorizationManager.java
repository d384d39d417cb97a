// Stand-in for Login with Amazon's authorization. The Amazon account signing in on the sign-in page is the one a test
// sets; with none the page is closed and the authorization cancelled. An authorized app gets fresh access tokens from
// getToken until it signs out or the user revokes its access. Results arrive on the main thread.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public final class AuthorizationManager {
    private static User account;
    private static User authorized;

    private AuthorizationManager() {
    }

    /** The Amazon account that signs in on the sign-in page, null for none; the app isn't authorized yet. */
    public static synchronized void setAccount(String userId, String name, String postalCode) {
        account = userId != null ? new User(userId, name, postalCode) : null;
        authorized = null;
    }

    public static void authorize(AuthorizeRequest request) {
        final AuthorizeListener listener = request.context.getListener();
        final User user;
        synchronized (AuthorizationManager.class) {
            user = account;
            authorized = account;
        }
        post(() -> {
            if (user != null) {
                listener.onSuccess(new AuthorizeResult(newToken()));
            } else {
                listener.onCancel(new AuthCancellation());
            }
        });
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        final boolean isAuthorized = authorizedUser() != null;
        post(() -> listener.onSuccess(new AuthorizeResult(isAuthorized ? newToken() : null)));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        synchronized (AuthorizationManager.class) {
            authorized = null;
        }
        post(() -> listener.onSuccess(null));
    }

    static synchronized User authorizedUser() {
        return authorized;
    }

    private static String newToken() {
        return "Atza|" + UUID.randomUUID();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
