package ru.pelraro.mrgservice.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;

public final class AuthUser implements MRGSUser {
    private final String userId;
    private final MRGSAuthenticationNetwork socialId;
    private String nickName = "";
    private String firstName = "";
    private String lastName = "";
    private String middleName = "";
    private String fullName = "";
    private String birthDate = "";
    private String gender = "";
    private String avatarUrl = "";
    private String location = "";

    public static Builder builder(String userId, MRGSAuthenticationNetwork network) {
        return new Builder(new AuthUser(userId, network));
    }

    private AuthUser(String userId, MRGSAuthenticationNetwork socialId) {
        this.userId = userId;
        this.socialId = socialId;
    }

    // The user id goes first: internal.mygames.MyGamesUser reads only it
    private AuthUser(Parcel in) {
        userId = in.readString();
        String social = in.readString();
        socialId = social != null ? MRGSAuthenticationNetwork.valueOf(social) : null;
        nickName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        fullName = in.readString();
        birthDate = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        location = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(socialId != null ? socialId.name() : null);
        dest.writeString(nickName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(fullName);
        dest.writeString(birthDate);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
        dest.writeString(location);
    }

    public static final Parcelable.Creator<AuthUser> CREATOR = new Parcelable.Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel in) {
            return new AuthUser(in);
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public MRGSAuthenticationNetwork getSocialId() {
        return socialId;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "AuthUser{userId=" + userId + ", socialId=" + socialId + ", fullName=" + fullName + "}";
    }

    public static final class Builder {
        private final AuthUser user;

        private Builder(AuthUser user) {
            this.user = user;
        }

        public Builder withNickName(String nickName) {
            user.nickName = nickName;
            return this;
        }

        public Builder withFirstName(String firstName) {
            user.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            user.lastName = lastName;
            return this;
        }

        public Builder withMiddleName(String middleName) {
            user.middleName = middleName;
            return this;
        }

        public Builder withFullName(String fullName) {
            user.fullName = fullName;
            return this;
        }

        public Builder withBirthDate(String birthDate) {
            user.birthDate = birthDate;
            return this;
        }

        public Builder withGender(String gender) {
            user.gender = gender;
            return this;
        }

        public Builder withAvatarUrl(String avatarUrl) {
            user.avatarUrl = avatarUrl;
            return this;
        }

        public Builder withLocation(String location) {
            user.location = location;
            return this;
        }

        public AuthUser build() {
            return user;
        }
    }
}
