package ru.pelraro.mrgservice.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RestClient implements Call.Factory {
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    final int connectTimeout;
    final int readTimeout;
    private final List<Interceptor> interceptors;

    RestClient(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    @Override
    public Call newCall(HttpRequest request) {
        return new CallImpl(this, request);
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public static class Builder {
        private int connectTimeout = DEFAULT_TIMEOUT_MS;
        private int readTimeout = DEFAULT_TIMEOUT_MS;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            connectTimeout = ApiUtils.checkTimeout("timeout", timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("timeout", timeout, unit);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
