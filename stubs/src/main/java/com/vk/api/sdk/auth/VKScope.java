// Stand-in for the VK SDK's access scopes, with the bit each has in an app's permission mask.
package com.vk.api.sdk.auth;

public enum VKScope {
    NOTIFY(1),
    FRIENDS(2),
    PHOTOS(4),
    AUDIO(8),
    VIDEO(16),
    STORIES(64),
    PAGES(128),
    STATUS(1024),
    NOTES(2048),
    MESSAGES(4096),
    WALL(8192),
    ADS(32768),
    OFFLINE(65536),
    DOCS(131072),
    GROUPS(262144),
    NOTIFICATIONS(524288),
    STATS(1048576),
    EMAIL(4194304),
    MARKET(134217728);

    final int mask;

    VKScope(int mask) {
        this.mask = mask;
    }

    /** @return the permission mask of the scopes */
    public static int mask(Iterable<VKScope> scopes) {
        int mask = 0;
        for (VKScope scope : scopes) {
            mask |= scope.mask;
        }
        return mask;
    }
}
