package ru.pelraro.mrgservice.authentication;

/**
 * Codes of the errors the authentication gives.
 */
public enum MRGSAuthenticationError {
    API_ERROR(1),
    NOT_LOGGED_IN(2),
    NOT_SUPPORTED(3),
    CANCELED(4),
    BROWSER_NOT_FOUND(5),
    NO_CONNECTION(6),
    TIMEOUT(7),
    ACTIVITY_NOT_ATTACHED(8);

    public final int code;

    MRGSAuthenticationError(int code) {
        this.code = code;
    }
}
