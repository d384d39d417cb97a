// Stand-in for the VK SDK's parser of an API answer.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

public interface VKApiResponseParser<T> {
    T parse(String response) throws VKApiException;
}
