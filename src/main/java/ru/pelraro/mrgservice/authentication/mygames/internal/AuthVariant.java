/*
 * Enumerates the two OAuth2 account services, each constant carrying its base URL as a public
 * final field.
 */
package ru.pelraro.mrgservice.authentication.mygames.internal;

public enum AuthVariant {
    MY_GAMES("https://account.my.games/oauth2/"),
    VK_PLAY("https://account.vkplay.ru/oauth2/");

    public final String baseUrl;

    AuthVariant(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
