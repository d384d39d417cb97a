// Stand-in for a Google Play Games player.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;
    private final Uri hiResImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
        this.hiResImageUri = hiResImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }
}
