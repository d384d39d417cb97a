package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The token of a session: access token, token secret (or refresh token), expiration date in unix seconds
 * and the scopes granted.
 */
public class MRGSAuthInfo implements Parcelable {
    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    private final ArrayList<String> grantedScopes = new ArrayList<>();

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String tokenSecret, long expirationDate) {
        this.network = network;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    protected MRGSAuthInfo(Parcel in) {
        network = MRGSAuthenticationNetwork.valueOf(in.readString());
        accessToken = in.readString();
        tokenSecret = in.readString();
        expirationDate = in.readLong();
        in.readStringList(grantedScopes);
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }

    public long expirationDate() {
        return expirationDate;
    }

    public List<String> grantedScopes() {
        return new ArrayList<>(grantedScopes);
    }

    public void setGrantedScopes(List<String> scopes) {
        grantedScopes.clear();
        if (scopes != null) {
            grantedScopes.addAll(scopes);
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putLong("expirationDate", expirationDate);
        bundle.putStringArrayList("grantedScopes", new ArrayList<>(grantedScopes));
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(network.name());
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    @Override
    public String toString() {
        return "MRGSAuthInfo{network=" + network + ", expirationDate=" + expirationDate + ", grantedScopes=" + grantedScopes + "}";
    }
}
