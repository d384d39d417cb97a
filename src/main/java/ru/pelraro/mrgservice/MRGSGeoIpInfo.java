package ru.pelraro.mrgservice;

/**
 * Country and region of the device, found by its IP address.
 */
public final class MRGSGeoIpInfo {
    private final String country;
    private final String region;

    public MRGSGeoIpInfo(String country, String region) {
        this.country = country;
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "MRGSGeoIpInfo{country='" + country + "', region='" + region + "'}";
    }
}
