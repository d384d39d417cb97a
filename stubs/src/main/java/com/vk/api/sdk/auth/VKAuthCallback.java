// Stand-in for the VK SDK's login callback.
package com.vk.api.sdk.auth;

import com.vk.api.sdk.exceptions.VKAuthException;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(VKAuthException exception);
}
