/*
 * Wraps a stored user record map as an immutable MRGSUser. The constructor reads the id and the
 * two integer timestamps once. toMap writes them back under the same keys, including registerTime
 * for the registration time, so from and toMap round-trip.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;

public final class MRGSUserImpl implements MRGSUser {
    private final String userId;
    private final int loginTime;
    private final int registrationTime;

    MRGSUserImpl(final MRGSMap data) {
        this.userId = data.get("userId");
        // A boxed 0 is handed to get as the fallback, so the int time fields receive 0 when a
        // record lacks either time key.
        final Integer zero = 0;
        loginTime = data.get("loginTime", zero);
        registrationTime = data.get("registerTime", zero);
    }

    public static MRGSUser from(final MRGSMap data) {
        return new MRGSUserImpl(data);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegistrationTime() {
        return registrationTime;
    }

    @Override
    public MRGSMap toMap() {
        final MRGSMap map = new MRGSMap();
        map.addObject("userId", userId);
        map.addObject("loginTime", loginTime);
        map.addObject("registerTime", registrationTime);
        return map;
    }

    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registrationTime=" + registrationTime +
                '}';
    }

}
