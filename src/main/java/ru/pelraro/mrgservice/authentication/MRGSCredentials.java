package ru.pelraro.mrgservice.authentication;

/**
 * What a login gives: the session's auth info and the signed-in user.
 */
public interface MRGSCredentials {
    MRGSAuthenticationNetwork getNetwork();

    String getUserId();

    MRGSAuthInfo getAuthInfo();

    MRGSUser getUser();
}
