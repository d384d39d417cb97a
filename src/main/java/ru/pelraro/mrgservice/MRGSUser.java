package ru.pelraro.mrgservice;

/**
 * The game's user.
 */
public interface MRGSUser {
    String getUserId();

    int getLoginTime();

    int getRegistrationTime();

    MRGSMap toMap();
}
