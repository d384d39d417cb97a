package ru.pelraro.mrgservice.coppa.internal.data;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * States of the checked email tokens, parsed from JSON.
 *
 */
public final class MRGSCheckEmailResult {
    private final List<MRGSEmailToken> tokens = new ArrayList<>();

    private MRGSCheckEmailResult(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            tokens.add(MRGSEmailToken.from(jsonArray.optJSONObject(i)));
        }
    }

    public List<MRGSEmailToken> getTokens() {
        return tokens;
    }

    public static MRGSCheckEmailResult from(JSONArray array) {
        return new MRGSCheckEmailResult(array);
    }
}
