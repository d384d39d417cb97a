/*
 * Parcelable carrying a single user id string; CREATOR rebuilds it from a Parcel so stored bytes
 * can be turned back into an object by unmarshalling code.
 */
package ru.pelraro.mrgservice.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

class MyGamesUser implements Parcelable {

    final String userId;

    /**
     * Reads exactly one string, so the parcel data must start with the user id.
     */
    protected MyGamesUser(Parcel in) {
        userId = in.readString();
    }

    public static final Creator<MyGamesUser> CREATOR = new Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
