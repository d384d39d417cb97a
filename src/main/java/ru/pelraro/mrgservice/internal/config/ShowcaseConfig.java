/*
 * Reduces the showcase sub-object of the remote config to one flag, hideHeader, which is true only
 * when the JSON holds the integer 1; a missing key or any other value gives false.
 */
package ru.pelraro.mrgservice.internal.config;

import org.json.JSONObject;

public final class ShowcaseConfig {
    private static final String J_HIDE_HEADER = "hideHeader";

    private final boolean hideHeader;

    private ShowcaseConfig(JSONObject j) {
        hideHeader = j.optInt(J_HIDE_HEADER, 0) == 1;
    }

    static ShowcaseConfig from(JSONObject j) {
        return new ShowcaseConfig(j);
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                '}';
    }
}
