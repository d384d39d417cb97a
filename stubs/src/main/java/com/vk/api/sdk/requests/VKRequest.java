// Stand-in for the VK SDK's request of one API method, whose answer its subclass reads.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONObject;

import java.io.IOException;

public abstract class VKRequest<T> extends ApiCommand<T> implements VKApiResponseParser<T> {
    private final String requestApiVersion;
    private final VKMethodCall.Builder call;

    public VKRequest(String method, String requestApiVersion) {
        this.requestApiVersion = requestApiVersion;
        this.call = new VKMethodCall.Builder().method(method);
    }

    public void addParam(String name, String value) {
        call.args(name, value);
    }

    public void addParam(String name, int value) {
        call.args(name, value);
    }

    @Override
    protected T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        String version = requestApiVersion != null ? requestApiVersion : manager.getConfig().getVersion();
        return manager.execute(call.version(version).build(), this);
    }

    @Override
    public T parse(String response) throws VKApiException {
        try {
            return parse(new JSONObject(response));
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    public abstract T parse(JSONObject response) throws Exception;
}
