/*
 * Runs one HttpRequest by passing it through the client's interceptors and then a final
 * CallServerInterceptor, which does the actual network exchange. The chain receives the client's
 * connect and read timeouts.
 */
package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CallImpl implements Call {

    private final RestClient client;
    private final HttpRequest originalRequest;

    CallImpl(final RestClient client, final HttpRequest originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @Override
    public HttpRequest request() {
        return originalRequest;
    }

    @Override
    public HttpResponse execute() throws IOException {
        return getResponseWithInterceptorChain();
    }
    HttpResponse getResponseWithInterceptorChain() throws IOException {
        // The client's list is copied so that appending the final interceptor never changes the
        // client itself; each execute builds its own list.
        final List<Interceptor> interceptors = new ArrayList<>(client.interceptors());
        // Added last, so every client interceptor sees the request before it reaches the network.
        interceptors.add(new CallServerInterceptor());
        final Interceptor.Chain chain = new ChainImpl(
                originalRequest,
                this,
                interceptors,
                client.connectTimeout,
                client.readTimeout,
                0
        );
        return chain.proceed(originalRequest);
    }
}
