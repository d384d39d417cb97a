package ru.pelraro.mrgservice.authentication;

import android.os.Parcelable;

/**
 * A user of a social network.
 */
public interface MRGSUser extends Parcelable {
    String getUserId();

    MRGSAuthenticationNetwork getSocialId();

    String getNickName();

    String getFirstName();

    String getLastName();

    String getMiddleName();

    String getFullName();

    String getBirthDate();

    String getGender();

    String getAvatarUrl();

    String getLocation();
}
