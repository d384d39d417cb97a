package ru.pelraro.mrgservice.internal;

/**
 * Builds every MRGS address from one base: the system property "mrgs.host", by default https://mrgs.my.games/.
 */
public final class MRGSHostImpl implements MRGSHost {
    public static final String HOST_PROPERTY = "mrgs.host";
    private static final String DEFAULT_HOST = "https://mrgs.my.games/";

    private static String base() {
        String base = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
        return base.endsWith("/") ? base : base + "/";
    }

    private static String api(String appId) {
        return base() + "api/" + appId + "/";
    }

    @Override
    public String getAPI() {
        return base() + "api.php";
    }

    @Override
    public String getSSLAPI() {
        return base() + "api.php";
    }

    @Override
    public String getGEO() {
        return base() + "geo.php";
    }

    @Override
    public String getHost() {
        String base = base();
        return base.substring(base.indexOf("://") + 3);
    }

    @Override
    public String getMRGSHost() {
        return base();
    }

    @Override
    public String createEmail(String appId) {
        return api(appId) + "coppa/email/create/";
    }

    @Override
    public String checkEmail(String appId) {
        return api(appId) + "coppa/email/check/";
    }

    @Override
    public String products(String appId) {
        return api(appId) + "mygames/products/";
    }

    @Override
    public String config(String appId) {
        return api(appId) + "config/";
    }

    @Override
    public String metrics(String appId) {
        return api(appId) + "event/metrics/add/";
    }

    @Override
    public String events(String appId, String endpoint) {
        return api(appId) + (endpoint.startsWith("/") ? endpoint.substring(1) : endpoint);
    }
}
