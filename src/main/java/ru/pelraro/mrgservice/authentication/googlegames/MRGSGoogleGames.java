/*
 * Holds one lazily created GoogleGamesWrapper per process, behind an abstract type that is both an
 * authentication and a games entry point. It also exposes the scope strings for email, profile and
 * games.
 */
package ru.pelraro.mrgservice.authentication.googlegames;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSGames;
import ru.pelraro.mrgservice.authentication.googlegames.internal.GoogleGamesWrapper;

public abstract class MRGSGoogleGames implements MRGSAuthentication, MRGSGames {
    public static final String EMAIL = "email";
    public static final String PROFILE = "profile";
    public static final String GAMES = "https://www.googleapis.com/auth/games";

    private static volatile MRGSGoogleGames instance;

    protected MRGSGoogleGames() {
    }

    /**
     * Double-checked locking: the volatile field is read once into a local, and the instance is
     * created under the class lock only if it is still null there.
     */
    public static MRGSGoogleGames getInstance() {
        MRGSGoogleGames instance = MRGSGoogleGames.instance;

        if (instance == null) {
            synchronized (MRGSGoogleGames.class) {
                instance = MRGSGoogleGames.instance;
                if (instance == null) {
                    MRGSGoogleGames.instance = instance = new GoogleGamesWrapper();
                }
            }
        }

        return instance;
    }
}
