package ru.pelraro.mrgservice.internal.api;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Repeats a request that failed on the network, up to MAX_TRIES times in all.
 */
public final class RetryRequestInterceptor implements Interceptor {
    private static final int MAX_TRIES = 3;

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        IOException failure = null;
        for (int attempt = 1; attempt <= MAX_TRIES; attempt++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                failure = e;
                MRGSLog.vp("RetryRequestInterceptor attempt " + attempt + " failed: " + e.getMessage());
            }
        }
        throw failure;
    }
}
