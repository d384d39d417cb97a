// Stand-in for the VK SDK's failed login.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {
    private final int webViewError;
    private final String authError;

    public VKAuthException(int webViewError, String authError) {
        super(authError != null ? authError : "Auth canceled");
        this.webViewError = webViewError;
        this.authError = authError;
    }

    public int getWebViewError() {
        return webViewError;
    }

    public String getAuthError() {
        return authError;
    }
}
