// Stand-in for the VK SDK's failure to read an API answer.
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {
    public VKApiIllegalResponseException(Throwable cause) {
        super(cause);
    }
}
