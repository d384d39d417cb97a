package ru.pelraro.mrgservice.authentication;

/**
 * The access token of a session.
 */
public interface MRGSAccessToken {
    String getToken();
}
