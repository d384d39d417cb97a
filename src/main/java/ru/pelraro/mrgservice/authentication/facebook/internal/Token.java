/*
 * Holds a Facebook access token, its absolute expiry time and the scopes granted with it, and can
 * travel between Android components as a Parcelable. A token is built from a login result Bundle
 * or restored from a Parcel. It is later updated by refresh and updateGrantedPermissions and
 * checked with isValid. The refresh, permission, getter and status methods all synchronize on the
 * token itself.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class Token implements Parcelable {
    private String token;
    private long expireDate;
    private List<String> grantedScope;

    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String EXPIRES_IN_KEY = "expires_in";
    public static final String GRANTED_SCOPE_KEY = "granted_scope";
    public static final String FRIENDS_SCOPE = "user_friends";

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
        public Token createFromParcel(Parcel source) {
            return new Token(source);
        }

        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts restored tokens.
     */
    protected Token(Parcel in) {
        this.token = in.readString();
        this.expireDate = in.readLong();
        this.grantedScope = in.createStringArrayList();
    }

    // -------------------------------- Login --------------------------------

    public static Token fromBundle(final Bundle bundle) {
        String token = bundle.getString(ACCESS_TOKEN_KEY);
        long expiresIn = Utility.getBundleLong(bundle, EXPIRES_IN_KEY);
        // Turns the relative lifetime into an absolute time. For example, timeUnix() 1000 and
        // expires_in 3600 give an expireDate of 4600.
        long expireDate = MRGS.timeUnix() + expiresIn;

        String grantedScopeStr = bundle.getString(GRANTED_SCOPE_KEY);
        List<String> grantedScope = new ArrayList<>();
        if (grantedScopeStr != null) {
            // Splits on commas without trimming. "email,user_friends" gives two scopes, but
            // "email, user_friends" keeps a leading space on the second.
            grantedScope.addAll(Arrays.asList(grantedScopeStr.split(",")));
        }
        return new Token(token, expireDate, grantedScope);
    }

    public Token(final String token, final long expireDate, final List<String> grantedScope) {
        this.token = token;
        this.expireDate = expireDate;
        // Copies the list, so later changes to the caller's list don't alter this token; a null
        // list throws NullPointerException.
        this.grantedScope = new ArrayList<>(grantedScope);
    }

    // ----------------------------------------- Refresh -----------------------------------------

    public synchronized void refresh(final MRGSMap map) {
        String accessToken = map.get(ACCESS_TOKEN_KEY);
        // A missing or empty access token keeps the current one, so a partial refresh response
        // doesn't erase it.
        if (!MRGSStringUtils.isEmpty(accessToken)) {
            this.token = accessToken;
        }
        // expires_at is treated as an absolute time and replaces the stored expiry outright,
        // whereas fromBundle adds expires_in to the current time. A missing or non-positive value
        // keeps the old expiry.
        Integer expiresAt = map.get("expires_at");
        if (expiresAt != null && expiresAt > 0) {
            this.expireDate = expiresAt;
        }
    }

    // ---------------------------------------- Permissions --------------------------------------

    public synchronized boolean hasScope(final String permission) {
        return this.grantedScope.contains(permission);
    }

    public synchronized void updateGrantedPermissions(final List<String> permissions) {
        // Replaces rather than merges, so any scope absent from the new list is dropped.
        grantedScope.clear();
        grantedScope.addAll(permissions);
    }

    // -------------------------------- Getters --------------------------------

    public synchronized List<String> getGrantedScope() {
        // Returns the internal list itself, so changes made by a caller alter this token's scopes.
        return grantedScope;
    }

    public synchronized String getAccessToken() {
        return token;
    }

    public synchronized long getExpireDate() {
        return expireDate;
    }

    // -------------------------------- Status --------------------------------

    public synchronized boolean isValid() {
        // The comparison is strict: a token whose expiry equals the current time already counts as
        // invalid.
        return token != null
                && expireDate > MRGS.timeUnix();
    }

    public synchronized boolean isGameLogin(){
        // A game login is recognised only by the "GG" prefix of the token string.
        return token != null
                && token.startsWith("GG");
     };

    // ------------------------------------ Other -----------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.token);
        dest.writeLong(this.expireDate);
        dest.writeStringList(this.grantedScope);
    }
}
