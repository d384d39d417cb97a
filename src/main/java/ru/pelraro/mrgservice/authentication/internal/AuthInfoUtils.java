package ru.pelraro.mrgservice.authentication.internal;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;

public final class AuthInfoUtils {
    // A token is refreshed when less than this is left of it, in seconds
    private static final long REFRESH_MARGIN = 600;

    private AuthInfoUtils() {
    }

    public static boolean isAlmostExpired(MRGSAuthInfo info) {
        return info.expirationDate() - MRGS.timeUnix() < REFRESH_MARGIN;
    }

    public static boolean isExpired(MRGSAuthInfo info) {
        return info.expirationDate() <= MRGS.timeUnix();
    }
}
