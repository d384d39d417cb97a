/*
 * Persists a VK SDK access token through the SDK's own key-value storage, opened under this
 * class's preferences name. Through Storage, the token can be saved, restored and wiped like the
 * scopes.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.sdk.VKPreferencesKeyValueStorage;
import com.vk.api.sdk.auth.VKAccessToken;

/**
 * Реализация хранения VKAccessToken
 */
public class VkTokenStorage implements Storage<VKAccessToken> {

    private final static String PREF_NAME = "com.my.mcsocial.vk.token";

    private final Context context;
    private final VKPreferencesKeyValueStorage vkStorage;

    public VkTokenStorage(Context context) {
        this.context = context;
        this.vkStorage = new VKPreferencesKeyValueStorage(context, PREF_NAME);
    }

    /**
     * Package-private constructor that takes a ready storage object instead of building one from
     * the context.
     */
    VkTokenStorage(Context context, VKPreferencesKeyValueStorage vkStorage) {
        this.context = context;
        this.vkStorage = vkStorage;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void save(VKAccessToken token) {
        // The token writes itself into vkStorage, and a null token throws NullPointerException
        // here.
        token.save(vkStorage);
    }

    @Override
    public VKAccessToken load() {
        try{
            // Any exception from restore is swallowed and null is returned, so callers must handle
            // null as well as whatever restore gives when nothing is stored.
            return VKAccessToken.Companion.restore(vkStorage);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void reset() {
        // Clears, through the context, the SharedPreferences file named PREF_NAME, the same name
        // given to the VK storage; the constructor that takes a supplied storage does not change
        // which file is cleared.
        SharedPreferences.Editor editor = getPrefs().edit();
        if (editor == null) {
            return;
        }
        editor.clear().apply();
    }
}
