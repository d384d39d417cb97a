package ru.pelraro.mrgservice;

import android.os.Bundle;

import ru.pelraro.mrgservice.internal.MRGSTransferManager;

/**
 * Reports the player's social network activity to the MRGS server.
 */
public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void onLogin(String network) {
        send("socialLogin", new MRGSMap("network", network));
    }

    public static void setUserInfo(Bundle userInfo) {
        send("socialUserInfo", new MRGSMap("user", toMap(userInfo)));
    }

    public static void setFriends(String network, int count, Bundle friends) {
        send("socialFriends", new MRGSMap("network", network)
                .addObject("count", count)
                .addObject("friends", toMap(friends)));
    }

    public static void onInvite(String network, int count) {
        send("socialInvite", new MRGSMap("network", network).addObject("count", count));
    }

    private static MRGSMap toMap(Bundle bundle) {
        MRGSMap map = new MRGSMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
            }
        }
        return map;
    }

    private static void send(String action, MRGSMap post) {
        MRGSLog.d("MRGSSocial " + action + ": " + post);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", action)).addObject("POST", post));
    }
}
