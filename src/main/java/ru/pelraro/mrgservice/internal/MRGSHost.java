package ru.pelraro.mrgservice.internal;

/**
 * Addresses of the MRGS server.
 */
public interface MRGSHost {
    /** Action API, full URL without query. */
    String getAPI();

    /** Action API for secure requests. */
    String getSSLAPI();

    String getGEO();

    /** Host with a trailing "/" and no scheme. */
    String getHost();

    /** Scheme, host and a trailing "/". */
    String getMRGSHost();

    String createEmail(String appId);

    String checkEmail(String appId);

    String products(String appId);

    String config(String appId);

    String metrics(String appId);

    String events(String appId, String endpoint);
}
