// Stand-in for Login with Amazon's profile of the authorized user.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class User {
    private final String userId;
    private final String userName;
    private final String postalCode;

    User(String userId, String userName, String postalCode) {
        this.userId = userId;
        this.userName = userName;
        this.postalCode = postalCode;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        final User user = AuthorizationManager.authorizedUser();
        AuthorizationManager.post(() -> {
            if (user != null) {
                listener.onSuccess(user);
            } else {
                listener.onError(new AuthError("The app is not authorized", AuthError.ERROR_TYPE.ERROR_UNAUTHORIZED));
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPostalCode() {
        return postalCode;
    }
}
