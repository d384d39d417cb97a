package ru.pelraro.mrgservice.gdpr.internal.data;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The user's country and region, as the GEO host answers them.
 */
public class Country {
    private static final String J_COUNTRY = "country";
    private static final String J_REGION = "region";

    public final String country;
    public final String region;

    public Country(String country, String region) {
        this.country = country;
        this.region = region;
    }

    public static Country fromMap(MRGSMap map) {
        return new Country(map.get(J_COUNTRY, ""), map.get(J_REGION, ""));
    }

    @Override
    public String toString() {
        return "Country{country='" + country + "', region='" + region + "'}";
    }
}
