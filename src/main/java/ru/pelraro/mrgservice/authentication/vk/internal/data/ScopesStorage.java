/*
 * Keeps granted VK permission names in a private SharedPreferences file under one key and hands
 * them back as a list, through the save, load and reset contract of Storage.
 */
package ru.pelraro.mrgservice.authentication.vk.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Реализация хранения VkScope
 */
public class ScopesStorage implements Storage<List<String>> {

    private final static String PREF_NAME = "mrgs.vk.scopes";
    private final static String KEY_VK_SCOPES = "scopes";

    private Context context;

    public ScopesStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void save(List<String> scopes) {
        // Null is ignored rather than clearing the stored scopes; reset does the clearing.
        if (scopes == null) {
            return;
        }
        // Stored as a string set, so duplicates collapse and order is lost: saving [friends, wall,
        // friends] loads back as two entries in no fixed order.
        getPrefs().edit().putStringSet(KEY_VK_SCOPES, new HashSet<>(scopes)).apply();
    }

    @Override
    public List<String> load() {
        try {
            Set<String> storedScopes = getPrefs().getStringSet(KEY_VK_SCOPES, null);
            // Copies into a new ArrayList. An absent key or any exception while reading gives an
            // empty list, never null.
            return storedScopes == null ? Collections.<String>emptyList() : new ArrayList<>(storedScopes);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    @Override
    public void reset() {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (editor == null) {
            return;
        }
        // Clears the entire preferences file, not just the scopes key.
        editor.clear().apply();
    }
}
