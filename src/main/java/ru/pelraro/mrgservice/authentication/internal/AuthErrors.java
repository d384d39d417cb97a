package ru.pelraro.mrgservice.authentication.internal;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationError;

public final class AuthErrors {
    private AuthErrors() {
    }

    public static MRGSError apiError(String message) {
        return error(MRGSAuthenticationError.API_ERROR, message);
    }

    public static MRGSError notLoggedIn() {
        return error(MRGSAuthenticationError.NOT_LOGGED_IN, "User is not logged in.");
    }

    public static MRGSError notSupported(String message) {
        return error(MRGSAuthenticationError.NOT_SUPPORTED, message);
    }

    public static MRGSError canceled() {
        return error(MRGSAuthenticationError.CANCELED, "Canceled by user.");
    }

    public static MRGSError browserNotFound() {
        return error(MRGSAuthenticationError.BROWSER_NOT_FOUND, "No browser supporting custom tabs found.");
    }

    public static MRGSError noInternetConnection() {
        return error(MRGSAuthenticationError.NO_CONNECTION, "No internet connection.");
    }

    public static MRGSError timeoutError() {
        return error(MRGSAuthenticationError.TIMEOUT, "Request timed out.");
    }

    public static MRGSError activityNotAttached() {
        return error(MRGSAuthenticationError.ACTIVITY_NOT_ATTACHED, "No activity attached.");
    }

    private static MRGSError error(MRGSAuthenticationError error, String message) {
        return new MRGSError(error.code, message);
    }
}
