// Stand-in for the VK SDK's handler told when the user's token stops working.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
