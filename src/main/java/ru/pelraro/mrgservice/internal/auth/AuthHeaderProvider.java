package ru.pelraro.mrgservice.internal.auth;

import java.io.IOException;

import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.Interceptor;

/**
 * Adds the application's Authorization header to each request.
 */
public final class AuthHeaderProvider implements Interceptor {
    private static final String HEADER_AUTHORIZATION = "Authorization";

    private final AuthCenterImpl authCenter;

    public AuthHeaderProvider(AuthCenterImpl authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .addHeader(HEADER_AUTHORIZATION, authCenter.authorization())
                .build());
    }
}
