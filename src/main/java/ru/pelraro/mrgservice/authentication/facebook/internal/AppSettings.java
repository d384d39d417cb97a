/*
 * Holds the Facebook app identifier and an encrypt string, both fixed at construction, plus a set
 * of permissions that only grows. Permissions live in a HashSet, so adding the same name twice
 * stores it once. getPermissions returns a fresh list in no set order, which callers can change
 * without affecting this object.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class AppSettings {
    private final String facebookId;
    private final String encryptString;
    private final HashSet<String> permissions = new HashSet<>();

    // -------------------------------- Constructor --------------------------------

    public AppSettings(
            final String facebookId,
            final String encryptString) {
        this.facebookId = facebookId;
        this.encryptString = encryptString;
    }

    // -------------------------------- Getters --------------------------------

    public String getFacebookId() {
        return facebookId;
    }

    public String getEncryptString() {
        return encryptString;
    }

    // -------------------------------- Permissions --------------------------------

    public List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }

    public void addPermissions(final List<String> permissions) {
        this.permissions.addAll(permissions);
    }
}
