/*
 * Common base for the SDK adapters. It keeps the activity for their calls, decides whether an SDK
 * is present by looking up getLibraryName() through MRGSReflection, and provides the single log
 * format for each success or failure. Subclasses wrap their SDK calls in try/catch on Throwable
 * and report through these helpers.
 */
package ru.pelraro.mrgservice.ccpa.internal.privacy;

import android.app.Activity;
import android.util.Log;

import ru.pelraro.mrgservice.internal.MRGSReflection;

@SuppressWarnings("UnusedReturnValue")
abstract class BasePrivacy implements PrivacyLibrary {
    /**
     * Strings passed to SDKs that take a privacy string, as the AdMob, Fyber and Tapjoy adapters
     * do.
     */
    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";
    protected Activity activity;

    BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    /**
     * Declared final so every adapter uses the same lookup. It tells only whether the named class
     * can be found.
     */
    @Override public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    protected void logSuccessCall(boolean isAllow) {
        Log.v("MRGSGDPR", String.format("<OK> %s CCPA sharing for SDK - %s", isAllow ? "Enabled" : "Disabled", getLibraryName()));
    }

    protected void logFailedCall(boolean isAllow, Throwable e) {
        // Only the exception message is logged; if the message is null, String.format prints
        // "null".
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s", isAllow ? "Enabled" : "Disabled", getLibraryName(), e.getMessage()));
    }

    abstract String getLibraryName();

}
