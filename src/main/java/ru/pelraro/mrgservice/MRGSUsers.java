package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.MRGSUsersImpl;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Users of the game.
 */
public abstract class MRGSUsers {
    private static volatile MRGSUsers instance;

    protected MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        MRGSUsers result = instance;
        if (result == null) {
            synchronized (MRGSUsers.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSUsersImpl();
                }
            }
        }
        return result;
    }

    public abstract String getCurrentUserId();

    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void setUserId(String userId);

    public abstract MRGSUser getCurrentUser();

    public abstract void logoutCurrentUser();

    public abstract String generateUserIdentifier();

    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, String comment);

    public abstract void sendUserJsonData(String userData);
}
