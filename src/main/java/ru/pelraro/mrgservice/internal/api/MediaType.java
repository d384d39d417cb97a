package ru.pelraro.mrgservice.internal.api;

/**
 * Content types of request bodies. The order is kept: ordinals are stored with queued requests.
 */
public enum MediaType {
    TEXT_PLAIN("text/plain"),
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json"),
    MULTIPART_FORM("multipart/form-data");

    private final String mimeType;

    MediaType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
