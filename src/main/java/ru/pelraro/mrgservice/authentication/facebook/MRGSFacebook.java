/*
 * Provides one shared Facebook authentication and social object. getInstance creates a
 * FacebookWrapper lazily, using double-checked locking on the class, so every caller receives the
 * same instance; the protected constructor leaves creation to subclasses.
 */
package ru.pelraro.mrgservice.authentication.facebook;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSSocial;
import ru.pelraro.mrgservice.authentication.facebook.internal.FacebookWrapper;

public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {
    private static volatile MRGSFacebook instance;

    protected MRGSFacebook() {}

    // -------------------------------- Getters --------------------------------

    public static MRGSFacebook getInstance() {
        // Reads the volatile field once into a local, so the already-created path costs a single
        // volatile read.
        MRGSFacebook facebook = instance;
        if (facebook == null) {
            synchronized (MRGSFacebook.class) {
                facebook = instance;
                if (facebook == null) {
                    facebook = new FacebookWrapper();
                    instance = facebook;
                }
            }
        }
        return facebook;
    }

}
