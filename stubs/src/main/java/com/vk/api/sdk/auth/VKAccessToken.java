// Stand-in for the VK SDK's user token, which it saves in and restores from a key-value storage.
package com.vk.api.sdk.auth;

import com.vk.api.sdk.VKKeyValueStorage;

public final class VKAccessToken {
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CREATED = "created";
    private static final String KEY_EXPIRES = "expires";

    public static final Companion Companion = new Companion();

    private final int userId;
    private final String accessToken;
    private final String secret;
    private final long created;
    private final long expires;

    /** @param expires when the token stops working, in ms; 0 for a token that doesn't expire */
    public VKAccessToken(int userId, String accessToken, String secret, long created, long expires) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.secret = secret;
        this.created = created;
        this.expires = expires;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecret() {
        return secret;
    }

    public long getCreated() {
        return created;
    }

    public boolean isValid() {
        return accessToken != null && (expires == 0 || expires > System.currentTimeMillis());
    }

    public void save(VKKeyValueStorage storage) {
        storage.put(KEY_TOKEN, accessToken);
        storage.put(KEY_SECRET, secret);
        storage.put(KEY_USER_ID, String.valueOf(userId));
        storage.put(KEY_CREATED, String.valueOf(created));
        storage.put(KEY_EXPIRES, String.valueOf(expires));
    }

    public static final class Companion {
        private Companion() {
        }

        public VKAccessToken restore(VKKeyValueStorage storage) {
            String token = storage.get(KEY_TOKEN);
            if (token == null) {
                return null;
            }
            return new VKAccessToken(Integer.parseInt(storage.get(KEY_USER_ID)), token, storage.get(KEY_SECRET),
                    Long.parseLong(storage.get(KEY_CREATED)), Long.parseLong(storage.get(KEY_EXPIRES)));
        }
    }
}
