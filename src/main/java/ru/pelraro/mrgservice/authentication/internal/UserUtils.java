/*
 * Copies an MRGSUser's profile fields into a Bundle under fixed string keys, tagged with the given
 * social network name.
 */
package ru.pelraro.mrgservice.authentication.internal;

import android.os.Bundle;

import ru.pelraro.mrgservice.authentication.MRGSUser;

public final class UserUtils {
    private UserUtils() {
    }

    /**
     * user must be non-null; null fields are stored as null strings.
     */
    public static Bundle toBundle(MRGSUser user, String social) {
        Bundle result = new Bundle();
        result.putString("social", social);
        result.putString("userId", user.getUserId());
        result.putString("name", user.getFullName());
        result.putString("nick", user.getNickName());
        result.putString("birthDate", user.getBirthDate());
        result.putString("gender", user.getGender());
        result.putString("avatarUrl", user.getAvatarUrl());
        return result;
    }
}
