package ru.pelraro.mrgservice.ccpa.internal.privacy;

/**
 * Passes the user's CCPA choice to one external SDK.
 */
interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
