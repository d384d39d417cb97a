/*
 * IdClient that yields no id: getId returns null, hasId returns false, and getInfo returns one
 * shared Info with a null id and limit-ad-tracking reported as on. AdvertisingIdClientWrapper uses
 * it for FACEBOOK_CLOUD.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

final class NoneIdClient implements IdClient {
    private final Info NONE = new Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
