/*
 * Converts a Play Games player into an MRGS user for the Google Games network, keeping the player
 * id, display name and a single avatar URL.
 */
package ru.pelraro.mrgservice.authentication.googlegames.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.Player;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSUser;
import ru.pelraro.mrgservice.authentication.internal.AuthUser;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class Utils {

    private Utils() {
    }

    /**
     * The high-resolution image URI is preferred and the icon URI used as fallback, with an empty
     * string when neither exists; for example, a player with only an icon URI gets that icon's
     * string as avatar URL.
     */
    @NonNull
    public static MRGSUser toMRGSUser(@NonNull Player player) {
        String iconUrl = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        String hiResUrl = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";
        String url = MRGSStringUtils.isNotEmpty(hiResUrl) ? hiResUrl : iconUrl;
        return AuthUser.builder(player.getPlayerId(), MRGSAuthenticationNetwork.GOOGLE_GAMES)
                .withFullName(player.getDisplayName())
                .withAvatarUrl(url)
                .build();
    }
}
