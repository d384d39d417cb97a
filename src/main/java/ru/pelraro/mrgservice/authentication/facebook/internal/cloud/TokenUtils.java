/*
 * Converts the Facebook SDK AccessToken into the internal Token: the token string, the expiry
 * turned from milliseconds into seconds (5,000 ms becomes 5), and a copied permission list.
 */
package ru.pelraro.mrgservice.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;

import java.util.ArrayList;

import ru.pelraro.mrgservice.authentication.facebook.internal.Token;

public class TokenUtils {

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private TokenUtils() {
    }


    @NonNull
    public static Token from(@NonNull AccessToken token) {
        final String tokenString = token.getToken();
        final long expirationDate = token.getExpires().getTime() / 1000L;
        final ArrayList<String> permissions = new ArrayList<>(token.getPermissions());
        return new Token(tokenString, expirationDate, permissions);
    }
}
