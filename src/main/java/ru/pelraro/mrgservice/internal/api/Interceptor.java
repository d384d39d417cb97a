package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        int connectTimeoutMillis();

        int readTimeoutMillis();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
