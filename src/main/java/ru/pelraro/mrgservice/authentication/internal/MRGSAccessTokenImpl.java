package ru.pelraro.mrgservice.authentication.internal;

import ru.pelraro.mrgservice.authentication.MRGSAccessToken;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;

public final class MRGSAccessTokenImpl implements MRGSAccessToken {
    private final String token;

    private MRGSAccessTokenImpl(String token) {
        this.token = token;
    }

    /** @return the token of the auth info, or null for no auth info */
    public static MRGSAccessToken from(MRGSAuthInfo authInfo) {
        return authInfo != null ? new MRGSAccessTokenImpl(authInfo.accessToken()) : null;
    }

    @Override
    public String getToken() {
        return token;
    }
}
