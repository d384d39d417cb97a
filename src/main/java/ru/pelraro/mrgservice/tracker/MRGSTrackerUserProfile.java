/*
 * Holds a user profile as a flat map from fixed key names to values, and converts it to JSON for
 * sending. Twenty string, ten integer and ten float slots each have a getter, which reads through
 * a TrackerUtils helper, and a setter, which writes the map directly. Two package-private setters
 * add the user id and update time through TrackerUtils.optParam. The public constructor starts
 * empty, while the package constructor seeds the map from a JSON string. toJson copies the map
 * into a new JSONObject on every call, and toString prints that object indented.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile information.
 *
 * Intended to change using {@link ru.pelraro.mrgservice.tracker.MRGSTracker#trackUserProfile(ru.pelraro.mrgservice.tracker.MRGSTrackerUserProfile)}
 */
public class MRGSTrackerUserProfile {

    /**
     * Written only by the package-private setUserId and setUpdateTime, so code outside this
     * package cannot set them through this class.
     */
    private static final String PARAM_PROFILE_USER_ID = "userId";
    private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";


    /**
     * The numeric suffix of each key matches the N in getProfileStringN and setProfileStringN; for
     * example, setProfileString7 writes profileString_7.
     */
    private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
    private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
    private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
    private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
    private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
    private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
    private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
    private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
    private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
    private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
    private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
    private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
    private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
    private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
    private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
    private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
    private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
    private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
    private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
    private static final String PARAM_PROFILE_STRING_20 = "profileString_20";

    /**
     * Named like the string keys: setProfileInt3 writes profileInt_3.
     */
    private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
    private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
    private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
    private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
    private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
    private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
    private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
    private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
    private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
    private static final String PARAM_PROFILE_INT_10 = "profileInt_10";

    /**
     * Named the same way: setProfileFloat10 writes profileFloat_10.
     */
    private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
    private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
    private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
    private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
    private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
    private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
    private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
    private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
    private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
    private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";

    /**
     * Single store for every slot, the user id and the update time. As a HashMap it accepts null
     * values and keeps no insertion order, and toJson inherits both traits.
     */
    private final Map<String, Object> params = new HashMap<>();

    /**
     * Starts with an empty map, so only the slots a caller sets, plus any user id or update time
     * set inside the package, reach toJson.
     */
    public MRGSTrackerUserProfile() {
    }

    /**
     * Package-private. Seeds the map from a JSON string through TrackerUtils.optParams; any later
     * setter call replaces the value stored under its own key.
     */
    MRGSTrackerUserProfile(String json) {
        TrackerUtils.optParams(params, json);
    }

    /**
     * Reads through TrackerUtils.getString rather than casting the map value. Every string getter
     * below follows this pattern with its own key.
     */
    public String getProfileString1() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_1);
    }

    /**
     * Writes straight into the map with no check, so passing null stores a null mapping that
     * replaces any earlier value. toJson then leaves that key out, because putOpt skips null
     * values. All twenty string setters behave the same way.
     */
    public void setProfileString1(String value) {
        params.put(PARAM_PROFILE_STRING_1, value);
    }

    public String getProfileString2() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_2);
    }

    public void setProfileString2(String value) {
        params.put(PARAM_PROFILE_STRING_2, value);
    }

    public String getProfileString3() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_3);
    }

    public void setProfileString3(String value) {
        params.put(PARAM_PROFILE_STRING_3, value);
    }

    public String getProfileString4() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_4);
    }

    public void setProfileString4(String value) {
        params.put(PARAM_PROFILE_STRING_4, value);
    }

    public String getProfileString5() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_5);
    }

    public void setProfileString5(String value) {
        params.put(PARAM_PROFILE_STRING_5, value);
    }

    public String getProfileString6() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_6);
    }

    public void setProfileString6(String value) {
        params.put(PARAM_PROFILE_STRING_6, value);
    }

    public String getProfileString7() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_7);
    }

    public void setProfileString7(String value) {
        params.put(PARAM_PROFILE_STRING_7, value);
    }

    public String getProfileString8() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_8);
    }

    public void setProfileString8(String value) {
        params.put(PARAM_PROFILE_STRING_8, value);
    }

    public String getProfileString9() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_9);
    }

    public void setProfileString9(String value) {
        params.put(PARAM_PROFILE_STRING_9, value);
    }

    public String getProfileString10() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_10);
    }

    public void setProfileString10(String value) {
        params.put(PARAM_PROFILE_STRING_10, value);
    }

    public String getProfileString11() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_11);
    }

    public void setProfileString11(String value) {
        params.put(PARAM_PROFILE_STRING_11, value);
    }

    public String getProfileString12() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_12);
    }

    public void setProfileString12(String value) {
        params.put(PARAM_PROFILE_STRING_12, value);
    }

    public String getProfileString13() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_13);
    }

    public void setProfileString13(String value) {
        params.put(PARAM_PROFILE_STRING_13, value);
    }

    public String getProfileString14() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_14);
    }

    public void setProfileString14(String value) {
        params.put(PARAM_PROFILE_STRING_14, value);
    }

    public String getProfileString15() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_15);
    }

    public void setProfileString15(String value) {
        params.put(PARAM_PROFILE_STRING_15, value);
    }

    public String getProfileString16() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_16);
    }

    public void setProfileString16(String value) {
        params.put(PARAM_PROFILE_STRING_16, value);
    }

    public String getProfileString17() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_17);
    }

    public void setProfileString17(String value) {
        params.put(PARAM_PROFILE_STRING_17, value);
    }

    public String getProfileString18() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_18);
    }

    public void setProfileString18(String value) {
        params.put(PARAM_PROFILE_STRING_18, value);
    }

    public String getProfileString19() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_19);
    }

    public void setProfileString19(String value) {
        params.put(PARAM_PROFILE_STRING_19, value);
    }

    public String getProfileString20() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_20);
    }

    public void setProfileString20(String value) {
        params.put(PARAM_PROFILE_STRING_20, value);
    }

    /**
     * Integer slots read through TrackerUtils.getInt; the same pattern repeats for profileInt_2
     * through profileInt_10.
     */
    public Integer getProfileInt1() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_1);
    }

    /**
     * Takes a boxed Integer, so null is accepted and, as with the string setters, stored in the
     * map and then dropped from toJson.
     */
    public void setProfileInt1(Integer value) {
        params.put(PARAM_PROFILE_INT_1, value);
    }


    public Integer getProfileInt2() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_2);
    }

    public void setProfileInt2(Integer value) {
        params.put(PARAM_PROFILE_INT_2, value);
    }

    public Integer getProfileInt3() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_3);
    }

    public void setProfileInt3(Integer value) {
        params.put(PARAM_PROFILE_INT_3, value);
    }

    public Integer getProfileInt4() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_4);
    }

    public void setProfileInt4(Integer value) {
        params.put(PARAM_PROFILE_INT_4, value);
    }

    public Integer getProfileInt5() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_5);
    }

    public void setProfileInt5(Integer value) {
        params.put(PARAM_PROFILE_INT_5, value);
    }

    public Integer getProfileInt6() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_6);
    }

    public void setProfileInt6(Integer value) {
        params.put(PARAM_PROFILE_INT_6, value);
    }

    public Integer getProfileInt7() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_7);
    }

    public void setProfileInt7(Integer value) {
        params.put(PARAM_PROFILE_INT_7, value);
    }

    public Integer getProfileInt8() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_8);
    }

    public void setProfileInt8(Integer value) {
        params.put(PARAM_PROFILE_INT_8, value);
    }

    public Integer getProfileInt9() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_9);
    }

    public void setProfileInt9(Integer value) {
        params.put(PARAM_PROFILE_INT_9, value);
    }

    public Integer getProfileInt10() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_10);
    }

    public void setProfileInt10(Integer value) {
        params.put(PARAM_PROFILE_INT_10, value);
    }

    /**
     * Float slots read through TrackerUtils.getFloat, one getter per key from profileFloat_1 to
     * profileFloat_10.
     */
    public Float getProfileFloat1() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_1);
    }

    /**
     * A NaN or infinite Float is stored as given. However, putOpt in toJson rejects non-finite
     * numbers with a JSONException, so one such value makes toJson throw and toString fall back to
     * its empty form.
     */
    public void setProfileFloat1(Float value) {
        params.put(PARAM_PROFILE_FLOAT_1, value);
    }

    public Float getProfileFloat2() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_2);
    }

    public void setProfileFloat2(Float value) {
        params.put(PARAM_PROFILE_FLOAT_2, value);
    }

    public Float getProfileFloat3() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_3);
    }

    public void setProfileFloat3(Float value) {
        params.put(PARAM_PROFILE_FLOAT_3, value);
    }

    public Float getProfileFloat4() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_4);
    }

    public void setProfileFloat4(Float value) {
        params.put(PARAM_PROFILE_FLOAT_4, value);
    }

    public Float getProfileFloat5() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_5);
    }

    public void setProfileFloat5(Float value) {
        params.put(PARAM_PROFILE_FLOAT_5, value);
    }

    public Float getProfileFloat6() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_6);
    }

    public void setProfileFloat6(Float value) {
        params.put(PARAM_PROFILE_FLOAT_6, value);
    }

    public Float getProfileFloat7() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_7);
    }

    public void setProfileFloat7(Float value) {
        params.put(PARAM_PROFILE_FLOAT_7, value);
    }

    public Float getProfileFloat8() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_8);
    }

    public void setProfileFloat8(Float value) {
        params.put(PARAM_PROFILE_FLOAT_8, value);
    }

    public Float getProfileFloat9() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_9);
    }

    public void setProfileFloat9(Float value) {
        params.put(PARAM_PROFILE_FLOAT_9, value);
    }

    public Float getProfileFloat10() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_10);
    }

    public void setProfileFloat10(Float value) {
        params.put(PARAM_PROFILE_FLOAT_10, value);
    }

    /**
     * Package-private and routed through TrackerUtils.optParam instead of a direct put, unlike the
     * public setters. It uses the same userId key name that event enrichment writes.
     */
    void setUserId(String value) {
        TrackerUtils.optParam(params, PARAM_PROFILE_USER_ID, value);
    }

    /**
     * Takes a primitive int, so the value handed to optParam is always a boxed number and never
     * null.
     */
    void setUpdateTime(int value) {
        TrackerUtils.optParam(params, PARAM_PROFILE_UPDATE_TIME, value);
    }

    /**
     * Builds a new JSONObject on every call, so changing the result does not change this profile.
     * Key order follows HashMap iteration, not the order in which setters were called.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Entries whose value is null are skipped here, which is how slots set to null vanish
            // from the output. A non-finite Float throws instead, and the partly filled object is
            // discarded.
            json.putOpt(entry.getKey(), entry.getValue());
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            // Example: with only setProfileInt1(10) called, this returns MRGSTrackerUserProfile
            // followed directly by an opening brace, a newline, two spaces and "profileInt_1": 10,
            // then a newline and a closing brace. If toJson throws, the fixed empty form below is
            // returned instead.
            return "MRGSTrackerUserProfile" + toJson().toString(2);
        } catch (JSONException e) {
            return "MRGSTrackerUserProfile{}";
        }
    }

}
