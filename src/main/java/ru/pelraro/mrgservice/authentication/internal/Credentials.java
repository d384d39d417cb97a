package ru.pelraro.mrgservice.authentication.internal;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSUser;

public final class Credentials implements MRGSCredentials {
    private final MRGSAuthenticationNetwork network;
    private MRGSAuthInfo authInfo;
    private String userId;
    private MRGSUser user;

    public Credentials(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return network;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }
}
