package ru.pelraro.mrgservice.authentication;

public enum MRGSAuthenticationNetwork {
    FACEBOOK,
    VKONTAKTE,
    GOOGLE_GAMES,
    MY_GAMES,
    AMAZON
}
