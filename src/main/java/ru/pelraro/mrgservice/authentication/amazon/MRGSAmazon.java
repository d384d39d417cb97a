package ru.pelraro.mrgservice.authentication.amazon;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.amazon.internal.AmazonWrapper;

/**
 * Base class for Amazon authentication.
 *
 * <p>In the moment when you need a user to login, call {@link #login(MRGSLoginCallback)}.
 *
 * <p>Call {@link #logout()} whenever needed.
 */
public abstract class MRGSAmazon implements MRGSAuthentication {

    /**
     * Volatile so a thread that skips the lock in getInstance never sees a partly built instance.
     */
    private static volatile MRGSAmazon instance = null;

    protected MRGSAmazon() {}

    /**
     * Create new instance or get already created MRGSAmazon singleton object.
     *
     * @return Get MRGSAmazon singleton.
     */
    public static MRGSAmazon getInstance() {
        MRGSAmazon localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSAmazon.class) {
                localInstance = instance;
                // Checked again under the lock so that racing threads create only one
                // AmazonWrapper, the object every caller then shares.
                if (localInstance == null) {
                    instance = new AmazonWrapper();
                }
            }
        }
        return instance;
    }
}
