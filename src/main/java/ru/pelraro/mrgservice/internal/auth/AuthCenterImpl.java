package ru.pelraro.mrgservice.internal.auth;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.internal.MRGSHost;

/**
 * Credentials of the application for the MRGS REST API.
 */
public final class AuthCenterImpl {
    private final String appId;
    private final String appSecret;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Value of the Authorization header: the app id and the md5 of the app id with the secret.
     */
    String authorization() {
        return "MRGS " + appId + ":" + MRGS.md5(appId + ":" + appSecret);
    }
}
