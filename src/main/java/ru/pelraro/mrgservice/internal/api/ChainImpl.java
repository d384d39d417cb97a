package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;
import java.util.List;

final class ChainImpl implements Interceptor.Chain {
    private final HttpRequest request;
    private final Call call;
    private final List<Interceptor> interceptors;
    private final int connectTimeout;
    private final int readTimeout;
    private final int index;

    ChainImpl(HttpRequest request, Call call, List<Interceptor> interceptors, int connectTimeout, int readTimeout, int index) {
        this.request = request;
        this.call = call;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.index = index;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public HttpResponse proceed(HttpRequest request) throws IOException {
        if (index >= interceptors.size()) {
            throw new IllegalStateException("No interceptor answers the call");
        }
        ChainImpl next = new ChainImpl(request, call, interceptors, connectTimeout, readTimeout, index + 1);
        return interceptors.get(index).intercept(next);
    }
}
