package ru.pelraro.mrgservice.authentication.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.authentication.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.authentication.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.authentication.vk.MRGSVK;
import ru.pelraro.mrgservice.internal.functions.Provider;

/**
 * The tokens of the networks the user is logged in with, one map ("network", "token") each.
 * Billing loads it by name.
 */
final class CredentialsProvider implements Provider<List<Map>> {

    CredentialsProvider() {
    }

    @Override
    public List<Map> get() {
        List<Map> credentials = new ArrayList<>();
        add(credentials, "mygames", MRGSMyGames.getInstance());
        add(credentials, "facebook", MRGSFacebook.getInstance());
        add(credentials, "vkontakte", MRGSVK.getInstance());
        add(credentials, "amazon", MRGSAmazon.getInstance());
        return credentials;
    }

    private static void add(List<Map> credentials, String network, MRGSAuthentication authentication) {
        MRGSAuthInfo authInfo = authentication.isLoggedIn() ? authentication.getAuthInfo() : null;
        if (authInfo != null) {
            Map<String, String> credential = new HashMap<>();
            credential.put("network", network);
            credential.put("token", authInfo.accessToken());
            credentials.add(credential);
        }
    }
}
