package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Identifiers kept between starts.
 */
final class MRGSIDCache {
    private static final String KEY_GDPR_HASH = "MRGSGDPRHash";

    private MRGSIDCache() {
    }

    static Optional<String> getGDPRHash() {
        return Optional.ofNullable(MRGS.getUserDefaults(KEY_GDPR_HASH, null));
    }
}
