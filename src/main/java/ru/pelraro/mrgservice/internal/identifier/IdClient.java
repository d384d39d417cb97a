/*
 * Contract for device id sources, with a shared list of placeholder values that callers reject.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public interface IdClient {
    /**
     * Placeholder ids that OpenUDID refuses to accept, whether from storage or from a client.
     */
    List<String> INVALID_IDS = Arrays.asList(
            "00000000-0000-0000-0000-000000000000", "0000-0000"
    );

    String getId();

    Info getInfo(Context context) throws Exception, NoClassDefFoundError;

    boolean hasId();

    interface Info {
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
