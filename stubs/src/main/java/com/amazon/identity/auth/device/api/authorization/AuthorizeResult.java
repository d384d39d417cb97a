// Stand-in for Login with Amazon's result of an authorization.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    /** @return the access token, null when the app isn't authorized */
    public String getAccessToken() {
        return accessToken;
    }
}
