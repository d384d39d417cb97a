package ru.pelraro.mrgservice.authentication.mygames;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.mygames.internal.MyGamesWrapper;

/**
 * Авторизация для сервиса My.Games
 * <br><br>
 *
 * Getting a user account with {@link #login(MRGSLoginCallback)} method.<br>
 *     <blockquote><pre>
 *         {@code MRGSAuthentication auth = MRGSMyGames.getInstance();
 *         auth.login(new MRGSLoginCallback() {
 *             void onSuccess(MRGSCredentials credentials) {
 *                 // Use the credentials
 *             },
 *             void onError(MRGSError error) {
 *                 // handle an error
 *             }
 *         });}
 *     </pre></blockquote>
 */
public abstract class MRGSMyGames implements MRGSAuthentication {
    /**
     * The field must be volatile for double-checked locking, so another thread never sees a
     * reference to a half-built instance.
     */
    private static volatile MRGSMyGames instance;
    /**
     * <p>The instance of {@link MRGSMyGames}.</p>
     */
    public static MRGSMyGames getInstance() {
        // The field is read once into a local, so the common path costs one volatile read. The
        // second check under the lock makes sure only one wrapper is ever created.
        MRGSMyGames localInstance = instance;
        if(localInstance == null) {
            synchronized (MRGSMyGames.class) {
                localInstance = instance;
                if(localInstance == null) {
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }

        return localInstance;
    }

    /**
     * Sets a flag for hiding My.Games branding.
     */
    abstract public void setHideBrandOccurrences(boolean hide);

    /**
     * @return Gets a flag for hiding My.Games branding.
     */
    abstract public boolean shouldHideBrandOccurrences();
}
