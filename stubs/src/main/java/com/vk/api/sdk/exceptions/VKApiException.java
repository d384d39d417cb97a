// Stand-in for the VK SDK's failure of an API call.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }

    public VKApiException(Throwable cause) {
        super(cause);
    }
}
